/*
 * Turns a publish listener's not-connected signal into a result on a settable future, which
 * callers awaiting the publish outcome read.
 */
package cluster.publish;

import annotations.NotNull;

import com.google.common.util.concurrent.SettableFuture;

import delivery.ClientPublishResult;
import delivery.PublishListener;

public class NotConnectedListener implements PublishListener.NotConnectedCallback {

    @NotNull
    private final SettableFuture<ClientPublishResult> future;

    public NotConnectedListener(@NotNull final SettableFuture<ClientPublishResult> future) {
        this.future = future;
    }

    @Override
    public void onNotConnected() {
        // Completes the shared future. Under Guava's settable future, a later set after it is
        // already completed has no effect.
        this.future.set(ClientPublishResult.NOT_CONNECTED);
    }
}
