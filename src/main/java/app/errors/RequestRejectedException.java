package app.errors;

/**
 * A cluster request ended without an answer; {@link request.RequestFuture} tells the listener which
 * way.
 */
public class RequestRejectedException extends Exception {

    public RequestRejectedException(final String message) {
        super(message);
    }
}
