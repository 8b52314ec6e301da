package futures;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Fails the given future with a failure of the future it is added to, or of its mapper.
 */
public class FutureResultHandler<T> {

    private final SettableFuture<?> future;

    public FutureResultHandler(final SettableFuture<?> future) {
        this.future = future;
    }

    public void onFailure(final Throwable t) {
        future.setException(t);
    }
}
