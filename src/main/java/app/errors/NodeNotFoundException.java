package app.errors;

/**
 * A cluster request ended without an answer; {@link request.RequestFuture} tells the listener which
 * way.
 */
public class NodeNotFoundException extends Exception {

    public NodeNotFoundException(final String message) {
        super(message);
    }
}
