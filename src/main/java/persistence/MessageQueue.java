package persistence;

import annotations.NotNull;
import annotations.Nullable;

import app.clientqueue.QueueStore;
import app.clientqueue.QueuedMessages;
import app.queue.request.LimitedPollTask;
import app.queue.request.RemoveTask;
import app.queue.request.SharedRemoveTask;
import app.response.AsyncRequest;

import channel.Channel2;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import io.netty.channel.Channel;

import publish.PublishMessage;

import qualifiers.Qualifier;

import queue.FetchMessagesRequest;
import queue.FlagHolder;
import queue.InflightMessagesRequest;
import queue.QueuePubrelRequest;
import queue.QueueRemovalRequest;
import queue.QueueSharedRemoveRequest;
import queue.RemoveRequest;
import queue.SharedInflightResetRequest;
import queue.SharedMessagesRequest;

import scope.ClientScope;

import types.SetType;

import javax.inject.Inject;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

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

    /**
     * What delivers a client queue's messages on this node, by client id.
     */
    @NotNull
    private final Map<String, Runnable> deliveries = new ConcurrentHashMap<>();

    /**
     * What delivers a shared queue's messages to its members on this node, given the shared queue name.
     */
    @Nullable
    private volatile Consumer<String> sharedDelivery;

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
     * A shared message this node had in flight was not delivered: the messages of the queue marked
     * in flight for this node go back to the queue on its owner, and its subscribers are notified.
     */
    @NotNull
    public ListenableFuture<Void> resetSharedInflight(@NotNull final String queueId, @NotNull final String uniqueId) {
        final String owner = remoteOwner(queueId);
        if (owner == null) {
            return queueStore.scheduleClearOwner(queueId, channel.getLocalNodeId());
        }
        return channel.send(new SharedInflightResetRequest(queueId, channel.getLocalNodeId()), owner, Void.class)
                .map(ignored -> null);
    }

    /**
     * Removes the delivered message with the packet id from a client queue; the flag tells whether
     * the queue is empty afterwards.
     */
    @NotNull
    public ListenableFuture<FlagHolder> removeInflight(@NotNull final String clientId, final int packetId) {
        final String owner = remoteOwner(clientId);
        if (owner == null) {
            return queueStore.scheduleFetchStatus(clientId, packetId);
        }
        return channel.send(new QueueRemovalRequest(clientId, packetId), owner, FlagHolder.class)
                .execute(new AsyncRequest<FlagHolder, QueueRemovalRequest>() {
                    @Override
                    public void onNotResponsible() {
                        resultFuture.setFuture(removeInflight(clientId, packetId));
                    }
                });
    }

    /**
     * Reads the next messages of a client queue, handing out the given packet ids; limit caps their
     * number.
     */
    @NotNull
    public ListenableFuture<ImmutableList<PublishMessage>> fetch(@NotNull final String clientId,
                                                                 @NotNull final ImmutableIntArray packetIds, final long limit) {
        final String owner = remoteOwner(clientId);
        if (owner == null) {
            return queueStore.scheduleFetchEntriesByIds(clientId, false, packetIds, limit, null);
        }
        return channel.send(new FetchMessagesRequest(clientId, packetIds, limit), owner, SetType.messageListType())
                .execute(new AsyncRequest<ImmutableList<PublishMessage>, FetchMessagesRequest>() {
                    @Override
                    public void onNotResponsible() {
                        resultFuture.setFuture(fetch(clientId, packetIds, limit));
                    }
                });
    }

    /**
     * The entries of a client queue that are in flight (handed out under a packet id, PUBLISH or
     * PUBREL), in queue order.
     */
    @NotNull
    public ListenableFuture<ImmutableList<backend.Backend>> fetchInflight(@NotNull final String clientId) {
        final String owner = remoteOwner(clientId);
        if (owner == null) {
            return queueStore.fetchInflight(clientId, false, ImmutableIntArray.of());
        }
        return Futures.transform(channel.send(new InflightMessagesRequest(clientId, clientId, false, ImmutableIntArray.of()), owner, QueuedMessages.class)
                .execute(new AsyncRequest<QueuedMessages, InflightMessagesRequest>() {
                    @Override
                    public void onNotResponsible() {
                        resultFuture.setFuture(Futures.transform(fetchInflight(clientId), QueuedMessages::new, MoreExecutors.directExecutor()));
                    }
                }), QueuedMessages::getMessages, MoreExecutors.directExecutor());
    }

    /**
     * Writes what the client's channel holds, then reads the client's queue on.
     */
    public void flushAndStartPolling(@NotNull final String clientId, @NotNull final Channel clientChannel) {
        clientChannel.flush();
        startPolling(clientId, clientChannel);
    }

    /**
     * Reads the client's queue on: its delivery on this node runs.
     */
    public void startPolling(@NotNull final String clientId, @NotNull final Channel clientChannel) {
        notifyAvailable(clientId);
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

    /**
     * Sets what delivers the messages of a client queue on this node; null removes it.
     */
    public void setDelivery(@NotNull final String queueId, @Nullable final Runnable delivery) {
        if (delivery == null) {
            deliveries.remove(queueId);
        } else {
            deliveries.put(queueId, delivery);
        }
    }

    /**
     * A client connected to this node has new messages in its queue: its delivery runs.
     */
    public void notifyAvailable(@NotNull final String clientId) {
        final Runnable delivery = deliveries.get(clientId);
        if (delivery != null) {
            delivery.run();
        }
    }

    /**
     * A shared queue has new messages: the delivery to its subscribers on this node runs.
     */
    public void publish(@NotNull final String sharedName) {
        final Consumer<String> delivery = sharedDelivery;
        if (delivery != null) {
            delivery.accept(sharedName);
        }
    }

    /**
     * Sets what delivers the messages of the shared queues on this node.
     */
    public void setSharedDelivery(@NotNull final Consumer<String> delivery) {
        sharedDelivery = delivery;
    }

    /**
     * {@link #poll} with the messages handed back as one batch.
     */
    @NotNull
    public ListenableFuture<Batch> pollBatch(@NotNull final String queueId, final int limit) {
        return Futures.transform(poll(queueId, limit), Batch::new, MoreExecutors.directExecutor());
    }

    /**
     * Messages polled together from one queue.
     */
    public static class Batch {

        @NotNull
        private final ImmutableList<backend.Backend> entries;

        public Batch(@NotNull final ImmutableList<? extends backend.Backend> entries) {
            this.entries = ImmutableList.copyOf(entries);
        }

        @NotNull
        public ImmutableList<backend.Backend> getEntries() {
            return entries;
        }
    }
}
