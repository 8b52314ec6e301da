/*
 * Feeds one node's subscription result into the client store and signals completion through a Void
 * future: a success writes the rows and then completes it, and a failure passes the error on
 * without touching the store.
 */
package app.callback;

import annotations.NotNull;
import annotations.Nullable;

import app.client.ClientStore;
import app.client.TopicSubscription;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Set;

/**
 * Writes the client rows one node reported into the control center's client store.
 */
public class NodeFutureCallback implements FutureCallback<Set<TopicSubscription>> {

    private final SettableFuture<Void> done;
    private final ClientStore clientStore;

    public NodeFutureCallback(@NotNull final SettableFuture<Void> done, @NotNull final ClientStore clientStore) {
        this.done = done;
        this.clientStore = clientStore;
    }

    @Override
    public void onSuccess(@Nullable final Set<TopicSubscription> updates) {
        // A null result still completes the future, just with nothing written.
        if (updates != null) {
            clientStore.applyClientUpdates(updates);
        }
        done.set(null);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        done.setException(t);
    }
}
