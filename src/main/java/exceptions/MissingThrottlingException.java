package exceptions;

/**
 * A CONNECT arrived through a listener that has no CONNECT throttling properties.
 */
public class MissingThrottlingException extends RuntimeException {

    public MissingThrottlingException() {
        super("No CONNECT throttling properties present for the listener");
    }
}
