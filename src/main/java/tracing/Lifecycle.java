package tracing;

/**
 * Something that can be stopped once its work is done.
 */
public interface Lifecycle {

    /**
     * Ends the work normally. Calling it again does nothing.
     */
    void stop();
}
