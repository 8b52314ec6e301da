package app.license;

/**
 * Why a node sends its licence page to another node.
 */
public enum MessageSink {
    /**
     * The node checks its licence against the cluster before it joins.
     */
    CHECK,
    /**
     * The node's licence changed.
     */
    LICENSE_CHANGED
}
