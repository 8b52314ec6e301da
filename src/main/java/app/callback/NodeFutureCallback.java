package app.callback;

import annotations.NotNull3;
import annotations.Nullable3;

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

    public NodeFutureCallback(@NotNull3 final SettableFuture<Void> done, @NotNull3 final ClientStore clientStore) {
        this.done = done;
        this.clientStore = clientStore;
    }

    @Override
    public void onSuccess(@Nullable3 final Set<TopicSubscription> updates) {
        if (updates != null) {
            clientStore.applyClientUpdates(updates);
        }
        done.set(null);
    }

    @Override
    public void onFailure(@NotNull3 final Throwable t) {
        done.setException(t);
    }
}
