package app.errors;

/**
 * A cluster request ended without an answer; {@link request.RequestFuture} tells the listener which
 * way.
 */
public class RequestCancelledException extends Exception {

    public RequestCancelledException(final String message) {
        super(message);
    }
}
