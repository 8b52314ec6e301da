package types;

/**
 * The kind of licence a node runs with. A node without a licence runs as TRIAL.
 */
public enum LicenseType {
    TRIAL,
    SINGLE,
    CLUSTER,
    CPU
}
