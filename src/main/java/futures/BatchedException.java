package futures;

import java.util.List;

/**
 * The failures of several futures of one batch together.
 */
public class BatchedException extends Exception {

    private final List<Throwable> exceptions;

    public BatchedException(final List<Throwable> exceptions) {
        this.exceptions = exceptions;
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }
}
