/*
 * Reacts to a cluster state notification from another node by running the node transition's
 * notification handling. It answers when that future completes: acknowledge on success, or FAILED
 * plus an error report on failure. The notification's state and cluster id are only logged and are
 * not passed on. An exception thrown while starting the handling or registering the callback is
 * caught, logged and answered with FAILED.
 */
package cluster.state;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import annotations.Nullable;

import app.dispatch.RequestHandler;
import app.kind.NodeTransition;
import app.tag.ClusterStateNotification;

import messaging.MessageStatus;
import messaging.RequestResponse;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import errors.ErrorReporter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClusterStateNotificationHandler implements RequestHandler<ClusterStateNotification> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterStateNotificationHandler.class);

    @NotNull
    private final NodeTransition nodeTransition;

    @Inject
    ClusterStateNotificationHandler(final NodeTransition nodeTransition)  {
        this.nodeTransition = nodeTransition;
    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(@NotNull final ClusterStateNotification message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received {} notification, for {}, from {}.", message.getClusterState(), message.getClusterId(), sender);

        try {
            // The direct executor runs the callback on the thread that completes the future, so
            // the reply is sent without handing off to another executor.
            Futures.addCallback(this.nodeTransition.onStateNotification(), new FutureCallback<Void>() {
                @Override
                public void onSuccess(@Nullable final Void result) {
                    response.acknowledge();
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    response.sendStatus(MessageStatus.FAILED);
                    ErrorReporter.report("Exception in state notification receiver", t);
                }
            }, MoreExecutors.directExecutor());
        } catch (final Exception e) {
            // Covers only synchronous failures. A failure of the future itself is answered in
            // onFailure above.
            logger.error("Exception in state notification receiver", e);
            response.sendStatus(MessageStatus.FAILED);
        }

    }
}
