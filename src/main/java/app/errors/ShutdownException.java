package app.errors;

/**
 * A cluster request ended without an answer; {@link request.RequestFuture} tells the listener which
 * way.
 */
public class ShutdownException extends Exception {

    public ShutdownException(final String message) {
        super(message);
    }
}
