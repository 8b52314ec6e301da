package exceptions;

/**
 * A node that a cluster state change was sent to could not take it now: it left the view, was
 * busy with another transition or did not answer. The change may be tried again.
 */
public class NodeUnavailableException extends Exception {

    public NodeUnavailableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
