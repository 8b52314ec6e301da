package model;

/**
 * What an attention entry on the dashboard is about.
 */
public enum AttentionType {
    CONNECTION_LIMIT
}
