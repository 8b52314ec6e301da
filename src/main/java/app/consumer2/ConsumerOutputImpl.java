package app.consumer2;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import extensiontasks.AuthenticationContext;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Output handed to a consumer with one message. Unless the consumer calls {@link #async}, the
 * message is finished when consume returns; after async, the future completes with true on resume
 * and with false when the timeout passes first.
 */
public class ConsumerOutputImpl implements ConsumerOutput {

    private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("consumer-async-timeout-%d").setDaemon(true).build());

    private final @NotNull AuthenticationContext context;
    private volatile @Nullable SettableFuture<Boolean> asyncFuture;

    public ConsumerOutputImpl(final @NotNull AuthenticationContext context) {
        this.context = context;
    }

    @Override
    public synchronized @NotNull Async async(final @NotNull Duration timeout) {
        if (asyncFuture != null) {
            throw new IllegalStateException("async must not be called more than once");
        }
        final SettableFuture<Boolean> future = SettableFuture.create();
        asyncFuture = future;
        TIMEOUTS.schedule(() -> future.set(false), timeout.toMillis(), TimeUnit.MILLISECONDS);
        return () -> future.set(true);
    }

    public boolean isAsync() {
        return asyncFuture != null;
    }

    public @Nullable SettableFuture<Boolean> getAsyncFuture() {
        return asyncFuture;
    }
}
