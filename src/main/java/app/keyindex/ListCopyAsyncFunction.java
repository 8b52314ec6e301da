/*
 * Serves as the async step that readEntries applies to each bucket's future: it takes that
 * bucket's list of replication requests and rebuilds it as a new immutable list inside a task on
 * the store's executor, returning the task's future.
 */
package app.keyindex;

import app.holder.AttributeReplicationRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

import annotations.Nullable;

/**
 * Copies a bucket's replication list on the store's executor.
 */
class ListCopyAsyncFunction implements AsyncFunction<ImmutableList<AttributeReplicationRequest>, ImmutableList<AttributeReplicationRequest>> {
    final LocalAttributeStore localStore;

    ListCopyAsyncFunction(LocalAttributeStore store)
    {
        this.localStore = store;
    }

    public ListenableFuture<ImmutableList<AttributeReplicationRequest>> copyList(@Nullable final ImmutableList<AttributeReplicationRequest> list) {
        // The copy runs on the executor that LocalAttributeStore exposes at package level, so the
        // returned future completes only once that executor runs the task.
        return localStore.executor.submit(new Callable<ImmutableList<AttributeReplicationRequest>>() {
            @Override
            public ImmutableList<AttributeReplicationRequest> call() {
                final ImmutableList.Builder<AttributeReplicationRequest> builder =
                        ImmutableList.builder();

                // With a null list, this loop throws NullPointerException inside the task, so the
                // returned future fails rather than the call itself.
                for (final AttributeReplicationRequest aRequest : list)
                    builder.add(aRequest);

                return builder.build();
            }
        });
    }

    @Override
    public ListenableFuture apply(@Nullable ImmutableList<AttributeReplicationRequest> maybeList) {
        return copyList(maybeList);
    }
}
