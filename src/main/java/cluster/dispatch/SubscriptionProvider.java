/*
 * Shutdown hook that takes the node off the cluster channel. It runs synchronously, in three
 * steps: it waits for the message handler to shut down, then stops the dispatcher, then
 * disconnects the channel.
 */
package cluster.dispatch;

import annotations.NotNull;

import app.dispatch.MessageHandler;

import channel.Channel2;

import org.jgroups.blocks.MessageDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shutdown.ShutdownHook;

/**
 * Leaves the cluster when the node stops: incoming requests stop being handled, the dispatcher
 * stops and the channel closes.
 */
public class SubscriptionProvider extends ShutdownHook {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionProvider.class);

    private final MessageDispatcher dispatcher;
    private final Channel2 channel;
    private final MessageHandler messageHandler;

    public SubscriptionProvider(@NotNull final MessageDispatcher dispatcher, @NotNull final Channel2 channel,
                                @NotNull final MessageHandler messageHandler) {
        this.dispatcher = dispatcher;
        this.channel = channel;
        this.messageHandler = messageHandler;
    }

    @Override
    public @NotNull String name() {
        return "Cluster channel";
    }

    @Override
    public @NotNull Priority priority() {
        return Priority.LOW;
    }

    @Override
    public boolean isAsynchronous() {
        // False, so the hook runs to its end inside the shutdown sequence.
        return false;
    }

    @Override
    public void run() {
        try {
            // get() blocks until the handler has finished shutting down. Any failure, including an
            // interrupt, is only logged at debug, so the dispatcher and channel still stop.
            messageHandler.shutdown().get();
        } catch (final Exception e) {
            log.debug("Stopping the request handling failed", e);
        }
        // The dispatcher stops before the channel disconnects.
        dispatcher.stop();
        channel.disconnect();
    }
}
