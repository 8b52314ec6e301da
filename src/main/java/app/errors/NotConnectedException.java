package app.errors;

/**
 * A cluster request ended without an answer; {@link request.RequestFuture} tells the listener which
 * way.
 */
public class NotConnectedException extends Exception {

    public NotConnectedException(final String message) {
        super(message);
    }
}
