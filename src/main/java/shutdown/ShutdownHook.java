package shutdown;

import annotations.NotNull;

/**
 * Work to do when the node stops. The {@link ShutdownHookRegistry} runs the registered hooks by
 * priority, highest first.
 */
public abstract class ShutdownHook implements Runnable {

    /**
     * The order in which hooks run: all HIGH hooks first, LOW hooks last.
     */
    public enum Priority {
        HIGH, DOES_NOT_MATTER, LOW
    }

    public abstract @NotNull String name();

    public abstract @NotNull Priority priority();

    /**
     * An asynchronous hook runs on a thread of its own, beside the hooks that follow it; the
     * registry waits for it before it returns.
     */
    public abstract boolean isAsynchronous();
}
