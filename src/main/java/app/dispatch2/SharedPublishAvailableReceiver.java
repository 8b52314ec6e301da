package app.dispatch2;

import annotations.NotNull;

import app.consumer.SubscriptionHandler;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;

import com.google.common.base.Preconditions;

import persistence.MessageQueue;

import javax.inject.Inject;

import messaging.MessageStatus;
import messaging.RequestResponse;

import org.slf4j.LoggerFactory;

import queue.SharedPublishAvailableRequest;

/**
 * Handles {@link SharedPublishAvailableRequest}s.
 */
public class SharedPublishAvailableReceiver extends ResponseFutureHandler implements RequestHandler<SharedPublishAvailableRequest> {

    @NotNull
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger( SharedPublishAvailableReceiver.class );

    @NotNull private final MessageQueue publisher;
    /**
     * Receives names carrying the consumer# prefix. All other names go to the publisher.
     */
    private final SubscriptionHandler consumerHandler;

    /**
     * Creates a {@link SharedPublishAvailableReceiver}.
     *
     * @param publisher the {@link MessageQueue}
     * @param consumerHandler the {@link SubscriptionHandler}
     */
    @Inject
    public SharedPublishAvailableReceiver( @NotNull final MessageQueue publisher, @NotNull final SubscriptionHandler consumerHandler ) {
        this.publisher = publisher;
        this.consumerHandler = consumerHandler;
    }

    // ------------------------------------------------------------------------
    // Override
    // ------------------------------------------------------------------------

    @Override
    public void handle(
        @NotNull final SharedPublishAvailableRequest request,
        @NotNull final RequestResponse response,
        @NotNull final String senderNodeId
    ) {
        // These checks sit outside the try block, so a null argument throws to the caller and no
        // status is sent.
        Preconditions.checkNotNull( request, "Request must not be null" );
        Preconditions.checkNotNull( response, "Response must not be null" );
        Preconditions.checkNotNull( senderNodeId, "Sender must not be null" );

        logger.trace( "Received SharedPublishAvailableReceiver" );

        try {
            // The full name, prefix included, goes to the consumer handler as a changed queue. A
            // null shared name throws inside the try and is answered with FAILED.
            if ( request.getSharedName().startsWith( "consumer#" ) ) {
                consumerHandler.onQueueChanged( request.getSharedName() );
            } else {
                publisher.publish( request.getSharedName() );
            }

            // Success is sent only after onQueueChanged or publish returns without throwing.
            response.sendSuccess();
        } catch ( final Exception e ) {
            // Any Exception becomes a FAILED status plus an error log. Errors are not caught here.
            response.sendStatus( MessageStatus.FAILED );
            logger.error( "Exception while procession publish available request", e );
        }
    }
}
