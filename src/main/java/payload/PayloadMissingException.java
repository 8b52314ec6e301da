package payload;

/**
 * Thrown when the payload of a message can no longer be found.
 */
public class PayloadMissingException extends RuntimeException {

    public PayloadMissingException(final String message) {
        super(message);
    }
}
