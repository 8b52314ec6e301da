package hooks;

import annotations.NotNull;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import futures.FutureFactory;

/**
 * The {@link FutureFactory} of this node. Sending the recordings to the other nodes needs the
 * cluster transport; until it is joined here the node is treated as alone, and the futures are
 * set at once.
 */
public class ShutdownHookImpl implements FutureFactory {

    @Override
    public @NotNull ListenableFuture<Void> create() {
        return Futures.immediateFuture(null);
    }

    @Override
    public @NotNull ListenableFuture<Void> create(@NotNull final String clientId) {
        return Futures.immediateFuture(null);
    }
}
