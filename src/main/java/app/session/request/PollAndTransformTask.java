/*
 * Polls a batch from a client queue and converts the batch into the list of Backend entries it
 * holds. On a not-responsible reply it polls the local MessageQueue and maps the batch with
 * Futures.transform. On failure the same poll and mapping run in a static Runnable passed to
 * executeLocally. On timeout the request is traced and passed to handleTimeout with a list type.
 */
package app.session.request;

import annotations.NotNull;

import app.response.AsyncRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import persistence.MessageQueue;

import backend.Backend;

import types.SetType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.PollAndTransformRequest;

/**
 * Poll from a client queue and transform the result.
 */
public class PollAndTransformTask extends AsyncRequest<ImmutableList<Backend>, PollAndTransformRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(PollAndTransformTask.class);

    @NotNull
    private final MessageQueue queue;

    public PollAndTransformTask(@NotNull final MessageQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // With getCount() equal to 10, pollBatch(queueId, 10) returns a batch, and getEntries()
        // turns it into the list that completes resultFuture. directExecutor runs that mapping on
        // the thread that completes the poll, so it must stay cheap.
        ListenableFuture<ImmutableList<Backend>> backends = Futures.transform(
                queue.pollBatch(request.getQueueId(), request.getCount()),
                result -> result.getEntries(),
                MoreExecutors.directExecutor());
        resultFuture.setFuture(backends);
    }

    @Override
    public void onFailed() {
        // Passes getCount() as the limit, the same count the direct path reads, so both paths ask
        // for the same batch size.
        executeLocally(new PollTransformRunnable(resultFuture, request, queue, request.getCount()));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue poll request timed out");
        handleTimeout(SetType.listType());
    }

    private static class PollTransformRunnable implements Runnable {

        @NotNull
        private final SettableFuture<ImmutableList<Backend>> future;
        @NotNull
        private final PollAndTransformRequest request;
        @NotNull
        private final MessageQueue queue;
        /**
         * Batch size given to pollBatch; it is copied from the request's count when the runner is
         * built.
         */
        private final int limit;

        PollTransformRunnable(@NotNull final SettableFuture<ImmutableList<Backend>> future,
                              @NotNull final PollAndTransformRequest request,
                              @NotNull final MessageQueue queue,
                              final int limit) {
            this.future = future;
            this.request = request;
            this.queue = queue;
            this.limit = limit;
        }

        @Override
        public void run() {
            // Mirrors onNotResponsible step by step, so a failure in pollBatch or in getEntries
            // fails the caller's future.
            ListenableFuture<ImmutableList<Backend>> backends = Futures.transform(
                    queue.pollBatch(request.getQueueId(), limit),
                    result -> result.getEntries(),
                    MoreExecutors.directExecutor());
            future.setFuture(backends);
        }
    }
}
