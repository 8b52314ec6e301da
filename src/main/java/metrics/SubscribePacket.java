package metrics;

import annotations.NotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The heap memory of this node: bytes in use, and the most the heap may grow to.
 */
public class SubscribePacket {

    public @NotNull ListenableFuture<Long> fetchMemoryUsage() {
        final Runtime runtime = Runtime.getRuntime();
        return Futures.immediateFuture(runtime.totalMemory() - runtime.freeMemory());
    }

    public long getMemoryPool() {
        return Runtime.getRuntime().maxMemory();
    }
}
