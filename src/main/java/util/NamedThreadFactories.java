package util;

import annotations.NotNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories whose threads carry a name: the given name with {@code %d} replaced by a running
 * number, or followed by it when there is no {@code %d}.
 */
public final class NamedThreadFactories {

    private NamedThreadFactories() {
    }

    public static @NotNull ThreadFactory create(final @NotNull String name) {
        final String format = name.contains("%d") ? name : name + "-%d";
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            final Thread thread = new Thread(runnable, String.format(format, count.getAndIncrement()));
            thread.setDaemon(true);
            return thread;
        };
    }
}
