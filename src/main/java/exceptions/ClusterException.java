package exceptions;

import messaging.MessageStatus;

/**
 * A cluster request was answered with a status other than OK.
 */
public class ClusterException extends Exception {

    private final MessageStatus status;

    public ClusterException(final MessageStatus status, final String message) {
        super(message + ": " + status);
        this.status = status;
    }

    public MessageStatus getStatus() {
        return status;
    }
}
