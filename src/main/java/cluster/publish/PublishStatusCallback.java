/*
 * Reacts to the result of delivering one message on a client channel. It decrements the channel's
 * in-flight counter and, for QoS above 0, removes or resets the message's persisted in-flight
 * state in the message queue. It may then restart queue polling for the client and finally
 * releases the allocator slot. Shared subscriptions address the queue by shard and unique id,
 * per-client ones by subscriber and packet identifier. Polling restarts when the result is not
 * NOT_CONNECTED and the counter is missing or reaches zero or below. For a delivered per-client
 * message with buffered messages on the channel, it waits on the removal future first.
 */
package cluster.publish;

import annotations.NotNull;
import annotations.Nullable;

import app.allocation.Allocator;

import futures.FutureUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import publish.PublishMessage;

import persistence.MessageQueue;

import delivery.ClientPublishResult;

import util.AttributeKeys;

import io.netty.channel.Channel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.FlagHolder;

public class PublishStatusCallback implements FutureCallback {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(PublishStatusCallback.class);

    @NotNull
    private final MessageQueue messageQueue;
    private final boolean shared;
    @NotNull
    private final String subscriber;
    @NotNull
    private final PublishMessage publishMessage;
    @NotNull
    private final Allocator allocator;
    /**
     * Zero means there is no allocator slot to release at the end of handleStatus.
     */
    private final int slot;
    @NotNull
    private final Channel channel;
    @NotNull
    private final String clientId;
    /**
     * Null selects the per-client wording in the error log. On the shared path it is handed to the
     * queue as is.
     */
    @Nullable
    private final String shard;

    public PublishStatusCallback(@NotNull final MessageQueue messageQueue,
                                 final boolean shared,
                                 @NotNull final String subscriber,
                                 @NotNull final PublishMessage publishMessage, @NotNull final Allocator allocator,
                                 final int slot,
                                 @NotNull final Channel channel,
                                 @NotNull final String clientId,
                                 @Nullable final String shard) {

        this.messageQueue = messageQueue;
        this.shared = shared;
        this.subscriber = subscriber;
        this.publishMessage = publishMessage;
        this.allocator = allocator;
        this.slot = slot;
        this.channel = channel;
        this.clientId = clientId;
        this.shard = shard;
    }

    public void handleStatus(final ClientPublishResult clientPublishResult) {

        // Declared before the try so the code after the catch can read them. An exception thrown
        // before the assignment leaves polling off.
        boolean startPolling = false;
        ListenableFuture<FlagHolder> flag = null;

        try {

            // Returns from the whole method, so the counter, the queue and the slot are all left
            // untouched for this result.
            if (clientPublishResult == ClientPublishResult.IN_PROGRESS) {
                logger.error("'IN_PROGRESS' is not an expected publish status in the ClusterPublishStatusFutureCallback");
                return;
            }

            final AtomicInteger counter = channel.attr(AttributeKeys.IN_FLIGHT_MESSAGES).get();

            // Short-circuit evaluation decrements only when the result is not NOT_CONNECTED. For
            // example, a counter going from 3 to 2 keeps polling off, a counter going from 1 to 0
            // turns it on, and a missing counter turns it on without any decrement.
            startPolling = clientPublishResult != ClientPublishResult.NOT_CONNECTED &&
                    (counter == null || counter.decrementAndGet() <= 0);

            // Only QoS above 0 touches the message queue. QoS 0 results affect only the counter,
            // polling and the slot.
            if (publishMessage.getQoS().getQosNumber() > 0) {

                if (shared) {

                    if (clientPublishResult == ClientPublishResult.DELIVERED) {
                        // A delivered shared message is removed from its shard. NOT_CONNECTED or
                        // FAILED resets its in-flight mark, and any other result leaves it as it
                        // is.
                        FutureUtils.logFailures(this.messageQueue.removeShared(shard, publishMessage.getUniqueId()));
                    } else if (clientPublishResult == ClientPublishResult.NOT_CONNECTED || clientPublishResult == ClientPublishResult.FAILED) {
                        FutureUtils.logFailures(this.messageQueue.resetSharedInflight(shard, publishMessage.getUniqueId()));
                    }

                } else {

                    if (clientPublishResult == ClientPublishResult.DELIVERED) {

                        // The removal future is kept so handleFuture can wait on its flag. Any
                        // per-client result other than DELIVERED leaves flag null, so polling
                        // starts at once.
                        flag = this.messageQueue.removeInflight(subscriber, publishMessage.getPacketIdentifier());
                        FutureUtils.logFailures(flag);

                    }
                }
            }

        } catch (final Exception e) {

            if (shard != null) {
                logger.error("Exceptions in publish status callback handling, shared subscription = " + subscriber + ", shard = " + shard, e);
            } else {
                logger.error("Exceptions in publish status callback handling, client = " + subscriber, e);
            }

        }

        // Sits after the try/catch, so polling still restarts when a queue call threw after
        // startPolling had been set.
        if (startPolling) {
            handleFuture(flag);
        }

        if (slot != 0) {
            allocator.release(slot);
        }

    }

    /**
     * With a removal future and a buffered-messages attribute on the channel, polling waits for
     * the removal, and a true flag flushes before polling. Otherwise polling starts immediately.
     * If the removal fails, neither happens.
     */
    private void handleFuture(ListenableFuture<FlagHolder> future) {
        final boolean bufferedMessagesExist = channel.attr(AttributeKeys.BUFFERED_MESSAGES).get() != null;
        if (future != null && bufferedMessagesExist) {
            Futures.addCallback(future, new FutureCallback<FlagHolder>() {
                @Override
                public void onSuccess(final @Nullable FlagHolder result) {
                    if (result != null && result.getFlag()) {
                        messageQueue.flushAndStartPolling(clientId, channel);
                    } else {
                        messageQueue.startPolling(clientId, channel);
                    }
                }

                @Override
                public void onFailure(final @NotNull Throwable throwable) {
                    //ignored
                }
            }, MoreExecutors.directExecutor());
        } else {
            messageQueue.startPolling(clientId, channel);
        }
    }

    /**
     * A failed delivery future bypasses handleStatus, so the counter, the queue and the slot are
     * not updated on this path.
     */
    @Override
    public void onFailure(@NotNull final Throwable t) {
        if (t instanceof CancellationException) {
            //cancelled deliveries are not logged
            return;
        }

        logger.error("Exception during message delivery ", t);
    }

    /**
     * The value must be a ClientPublishResult. Any other type throws ClassCastException before
     * handleStatus runs.
     */
    @Override
    public void onSuccess(final Object result) {
        handleStatus((ClientPublishResult) result);
    }
}
