package util;

import com.google.common.util.concurrent.ListenableFuture;

import request.FlowDescriptor;

import rpc.RequestProvider;

import storage.BaseAttributeStore;

import java.util.concurrent.Executor;

/**
 * Hands the answers of a pending replication to listeners from a provider: each replica's answer
 * goes to a new listener (for example a task that retries or applies the change locally).
 */
public final class FutureTransformer {

    private FutureTransformer() {
    }

    /**
     * A future that is not a pending replication is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <Q extends FlowDescriptor> ListenableFuture<Void> transform(final ListenableFuture<Void> future,
                                                                             final RequestProvider<Void, Q> provider,
                                                                             final Executor executor) {
        if (future instanceof BaseAttributeStore.Replication) {
            return BaseAttributeStore.attach((BaseAttributeStore.Replication<Q>) future, provider);
        }
        return future;
    }
}
