package messaging;

import exceptions.ClusterException;

/**
 * The status a node answers a cluster request with. Only OK carries a result; every other status
 * fails the sender's future with a {@link ClusterException} that names it.
 */
public enum MessageStatus {
    OK,
    FAILED,
    NOT_RESPONSIBLE,
    DENIED,
    BUSY,
    TIMEOUT;

    public static MessageStatus fromException(final ClusterException exception) {
        return exception.getStatus();
    }
}
