/*
 * Polls up to a fixed number of messages from a shared queue, looked up by share name, and
 * delivers them as an immutable list through the inherited result future. A not-responsible answer
 * runs the poll at once against the local MessageQueue. A failure wraps the same poll in a static
 * nested Runnable and passes it to executeLocally. A timeout is logged at trace level and then
 * left to handleTimeout.
 */
package app.queue.request;

import annotations.NotNull;

import app.response.AsyncRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

import publish.PublishMessage;
import persistence.MessageQueue;

import types.SetType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.SharedMessagesRequest;

/**
 * Poll a limited number of messages from the queue.
 */
public class LimitedPollTask extends AsyncRequest<ImmutableList<PublishMessage>, SharedMessagesRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(LimitedPollTask.class);

    @NotNull
    private final MessageQueue queue;
    /**
     * Upper bound on messages per poll; it is fixed at construction and passed unchanged to both
     * poll paths.
     */
    private final int limit;

    public LimitedPollTask(@NotNull final MessageQueue queue, final int limit) {
        this.queue = queue;
        this.limit = limit;
    }

    /**
     * setFuture ties resultFuture to the queue's poll future, so the caller sees the poll's result
     * or its failure.
     */
    @Override
    public void onNotResponsible() {
        resultFuture.setFuture(queue.poll(request.getSharedName(), limit));
    }

    @Override
    public void onFailed() {
        executeLocally(new LimitedPollRunnable(resultFuture, request, queue, limit));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue poll request timed out");
        // The argument matches the list result type, where the other tasks pass Void.class or
        // FlagHolder.class.
        handleTimeout(SetType.listType());
    }

    /**
     * Being static, it holds no reference to the task, only the four values it copies in when
     * onFailed builds it.
     */
    private static class LimitedPollRunnable implements Runnable {

        @NotNull
        private final SettableFuture<ImmutableList<PublishMessage>> future;
        @NotNull
        private final SharedMessagesRequest request;
        @NotNull
        private final MessageQueue queue;
        private final int limit;

        LimitedPollRunnable(@NotNull final SettableFuture<ImmutableList<PublishMessage>> future,
                            @NotNull final SharedMessagesRequest request,
                            @NotNull final MessageQueue queue,
                            final int limit) {
            this.future = future;
            this.request = request;
            this.queue = queue;
            this.limit = limit;
        }

        @Override
        public void run() {
            future.setFuture(queue.poll(request.getSharedName(), limit));
        }
    }
}
