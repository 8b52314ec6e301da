package persistence;

import annotations.NotNull;
import annotations.Nullable;

import app.clientqueue.QueueStore;
import app.queue.request.LimitedPollTask;
import app.queue.request.RemoveTask;
import app.queue.request.SharedRemoveTask;
import app.response.AsyncRequest;

import channel.Channel2;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import publish.PublishMessage;

import qualifiers.Qualifier;

import queue.FlagHolder;
import queue.QueuePubrelRequest;
import queue.QueueSharedRemoveRequest;
import queue.RemoveRequest;
import queue.SharedMessagesRequest;

import scope.ClientScope;

import types.SetType;

import javax.inject.Inject;
import java.util.Objects;

/**
 * The client queues as a node that does not hold them sees them: each call runs on this node when
 * it owns the queue, else it goes to the owner; a NOT_RESPONSIBLE answer (the owner changed) makes
 * the task call again, so the request follows the queue.
 */
@LazySingleton
public class MessageQueue {

    @NotNull
    private final QueueStore queueStore;
    @NotNull
    private final Channel2 channel;
    @NotNull
    private final ClientScope scope;

    @Inject
    public MessageQueue(@NotNull final QueueStore queueStore, @NotNull final Channel2 channel,
                        @Qualifier @NotNull final ClientScope scope) {
        this.queueStore = queueStore;
        this.channel = channel;
        this.scope = scope;
    }

    @Nullable
    private String remoteOwner(@NotNull final String queueId) {
        final String owner = scope.getOwner(queueId);
        return owner == null || Objects.equals(owner, channel.getLocalNodeId()) ? null : owner;
    }

    /**
     * Hands out up to limit messages of a shared queue; they stay in the queue, marked as in
     * flight for this node, until {@link #removeShared} removes them.
     */
    @NotNull
    public ListenableFuture<ImmutableList<PublishMessage>> poll(@NotNull final String queueId, final int limit) {
        final String owner = remoteOwner(queueId);
        if (owner == null) {
            return queueStore.scheduleFetchOffsets(queueId, limit, limit, channel.getLocalNodeId());
        }
        return channel.send(new SharedMessagesRequest(queueId, limit, limit), owner, SetType.messageListType())
                .execute(new LimitedPollTask(this, limit));
    }

    /**
     * Removes a delivered message of a shared queue; the flag tells whether the queue is empty
     * afterwards.
     */
    @NotNull
    public ListenableFuture<FlagHolder> remove(@NotNull final String queueId, @NotNull final String uniqueId) {
        final String owner = remoteOwner(queueId);
        if (owner == null) {
            return Futures.transformAsync(queueStore.scheduleSetOwner(queueId, uniqueId),
                    removed -> Futures.transform(queueStore.scheduleCount(queueId, true), count -> new FlagHolder(count == 0),
                            MoreExecutors.directExecutor()),
                    MoreExecutors.directExecutor());
        }
        return channel.send(new RemoveRequest(queueId, uniqueId), owner, FlagHolder.class).execute(new RemoveTask(this));
    }

    /**
     * Removes a delivered message of a shared queue.
     */
    @NotNull
    public ListenableFuture<Void> removeShared(@NotNull final String queueId, @NotNull final String uniqueId) {
        final String owner = remoteOwner(queueId);
        if (owner == null) {
            return queueStore.scheduleSetOwner(queueId, uniqueId);
        }
        return channel.send(new QueueSharedRemoveRequest(queueId, uniqueId), owner, Void.class)
                .execute(new SharedRemoveTask(this));
    }

    /**
     * Adds a PUBREL for the packet id to a client queue.
     */
    @NotNull
    public ListenableFuture<Void> enqueuePacketId(@NotNull final String queueId, final int packetId,
                                                  @Nullable final Boolean retained, @Nullable final Long timestamp,
                                                  @Nullable final Long expiry) {
        final String owner = remoteOwner(queueId);
        if (owner == null) {
            return queueStore.scheduleUpdate(queueId, packetId, retained, timestamp, expiry);
        }
        return channel.send(new QueuePubrelRequest(queueId, packetId, retained, timestamp, expiry), owner, Void.class)
                .execute(new AsyncRequest<Void, QueuePubrelRequest>() {
                    @Override
                    public void onNotResponsible() {
                        resultFuture.setFuture(enqueuePacketId(queueId, packetId, retained, timestamp, expiry));
                    }
                });
    }
}
