package exceptions;

/**
 * A cluster peer answered with a response that the request's protocol does not allow (for example
 * DENIED or NOT_RESPONSIBLE where the request never expects it).
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(final String message) {
        super(message);
    }
}
