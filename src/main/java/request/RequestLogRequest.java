package request;

/**
 * Asks a node to write a line to its request log.
 */
public class RequestLogRequest implements Request {

    private final String message;

    public RequestLogRequest(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
