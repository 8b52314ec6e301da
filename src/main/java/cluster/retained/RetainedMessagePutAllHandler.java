/*
 * Applies a batch of retained-message changes carried in one request. Each replicate-add has its
 * message timestamp advanced by one and is written with replaceAsync. Each delete is written with
 * replaceAsync using a null message. Both kinds carry their own vector clock and timestamp. The
 * per-request futures are merged into one future, whose outcome is sent as the response on the
 * shared executor. Unlike the single-request handlers, it performs no ownership or accessibility
 * check.
 */
package cluster.retained;

import static com.google.common.base.Preconditions.checkNotNull;

import app.binding2.SharedExecutor;
import app.config.ConfigReader;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.snapshot.RetainedMessageDeleteRequest;
import app.snapshot.RetainedMessagePutAllRequest;
import app.snapshot.RetainedMessageReplicateAddRequest;
import app.store.AsyncPageStore;

import messaging.RequestResponse;

import futures.FutureUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import retained.RetainedMessage;

import time.TimeCalculator;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.BaseRequest;

@LazySingleton
public class RetainedMessagePutAllHandler extends ResponseFutureHandler implements RequestHandler<RetainedMessagePutAllRequest> {

    private final Logger logger = LoggerFactory.getLogger(RetainedMessagePutAllHandler.class);

    private final AsyncPageStore pageStore;
    /**
     * The shared executor on which the merged response is sent.
     */
    private final ListeningExecutorService executor;
    private final TimeCalculator timeCalculator;
    private final ConfigReader configSettings;

    @Inject
    RetainedMessagePutAllHandler(final AsyncPageStore pageStore, @SharedExecutor final ListeningExecutorService executor,
                                               final TimeCalculator timeCalculator, final ConfigReader configSettings) {

        this.pageStore = pageStore;
        this.executor = executor;
        this.timeCalculator = timeCalculator;
        this.configSettings = configSettings;
    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(final RetainedMessagePutAllRequest message, final RequestResponse response, final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        final Set<BaseRequest> requests = message.getRequests();

        // The raw builder collects one future per recognised request.
        final ImmutableList.Builder futureBuilder = ImmutableList.builder();

        logger.trace("Received retained message PUT ALL request.");

        for (final BaseRequest request : requests) {

            // Requests of any other type match neither branch and add no future, so they are
            // skipped without error.
            if (request instanceof RetainedMessageReplicateAddRequest) {

                final RetainedMessageReplicateAddRequest replicateAddRequest = (RetainedMessageReplicateAddRequest) request;
                final RetainedMessage retainedMessage = replicateAddRequest.getRetainedMessage();
                // Same timestamp bump as a single add: the message's t becomes increment(t, 1).
                // The request's timestamp passes through unchanged.
                retainedMessage.setTimestamp(timeCalculator.increment(retainedMessage.getTimestamp(), 1L));

                futureBuilder.add(this.pageStore.replaceAsync(replicateAddRequest.getTopic(), retainedMessage, replicateAddRequest.getVectorClock(), replicateAddRequest.getTimestamp()));

            } else if (request instanceof RetainedMessageDeleteRequest) {

                final RetainedMessageDeleteRequest deleteRequest = (RetainedMessageDeleteRequest) request;
                // A delete is a replace with a null message, carrying the request's vector clock
                // and timestamp just as an add does.
                futureBuilder.add(this.pageStore.replaceAsync(deleteRequest.getTopic(), null, deleteRequest.getVectorClock(), deleteRequest.getTimestamp()));
            }
        }

        // The reply waits on the merge of all collected futures, for example two adds and one
        // delete giving three futures.
        sendResponse(FutureUtils.mergeFutures(futureBuilder.build()), response, message.getType(), executor);
    }
}
