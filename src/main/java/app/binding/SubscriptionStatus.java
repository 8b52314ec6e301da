package app.binding;

/**
 * The status of stored client sessions, as {@code persistence.api.SessionStore#getStatusMap} reads
 * it per bucket.
 */
public final class SubscriptionStatus {

    private SubscriptionStatus() {
    }

    /**
     * One stored session's status: whether it is connected, the node it lives on and its session
     * expiry interval.
     */
    public static class Details {

        private final boolean connected;
        private final String nodeId;
        private final long sessionExpiry;

        public Details(final boolean connected, final String nodeId, final long sessionExpiry) {
            this.connected = connected;
            this.nodeId = nodeId;
            this.sessionExpiry = sessionExpiry;
        }

        public boolean isConnected() {
            return connected;
        }

        public String getNodeId() {
            return nodeId;
        }

        public long getSessionExpiry() {
            return sessionExpiry;
        }
    }
}
