package app.errors;

/**
 * A cluster request ended without an answer; {@link request.RequestFuture} tells the listener which
 * way.
 */
public class RequestTimeoutException extends Exception {

    public RequestTimeoutException(final String message) {
        super(message);
    }
}
