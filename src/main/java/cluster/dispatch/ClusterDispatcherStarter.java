/*
 * Joins the cluster and starts the node. It connects the channel with a NodeStateDispatcher built
 * around the startup task, registers a shutdown hook holding the dispatcher, channel and message
 * handler, then runs the startup task.
 */
package cluster.dispatch;

import app.dispatch.MessageHandler;

import app.kind.NodeTransition;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.jgroups.blocks.MessageDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import channel.Channel2;
import transport.ClusterAddress;

import shutdown.ShutdownHookRegistry;

@LazySingleton
public class ClusterDispatcherStarter {
    private static final Logger logger = LoggerFactory.getLogger(ClusterDispatcherStarter.class);
    private final Channel2 channel;
    private final ClusterAddress clusterConfig;
    private final NodeTransition startupTask;
    private final ShutdownHookRegistry shutdownHooks;
    private final MessageHandler messageHandler;

    @Inject
    public ClusterDispatcherStarter(final Channel2 channel,
                                    final ClusterAddress clusterConfig,
                                    final NodeTransition startupTask,
                                    final ShutdownHookRegistry shutdownHooks,
                                    final MessageHandler messageHandler
    ) {
        this.channel = channel;
        this.clusterConfig = clusterConfig;
        this.startupTask = startupTask;
        this.shutdownHooks = shutdownHooks;
        this.messageHandler = messageHandler;
    }

    /**
     * The order matters. If connect throws, a failed future is returned at once, so no shutdown
     * hook is registered and the startup task never runs. The returned future is the startup
     * task's own.
     */
    public ListenableFuture<Void> start() {
        final MessageDispatcher dispatcher = new NodeStateDispatcher(startupTask);
        try {
            channel.connect(clusterConfig, dispatcher);
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
        shutdownHooks.register(new SubscriptionProvider(dispatcher, channel, messageHandler));
        return startupTask.execute();

    }

}
