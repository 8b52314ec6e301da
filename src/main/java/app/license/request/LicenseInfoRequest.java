package app.license.request;

import app.tag.ClusterMessage;

/**
 * Asks a node for its licence page.
 */
public enum LicenseInfoRequest implements ClusterMessage {
    ALL
}
