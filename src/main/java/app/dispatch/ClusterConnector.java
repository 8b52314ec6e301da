package app.dispatch;

import channel.Channel2;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import org.jgroups.blocks.MessageDispatcher;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import transport.ClusterAddress;

import javax.inject.Inject;

/**
 * Joins this node to the cluster at start and leaves it when the node stops.
 */
@LazySingleton
public class ClusterConnector {

    private final Channel2 channel;
    private final ClusterAddress address;
    private final ShutdownHookRegistry shutdownHooks;

    @Inject
    public ClusterConnector(final Channel2 channel, final ClusterAddress address, final ShutdownHookRegistry shutdownHooks) {
        this.channel = channel;
        this.address = address;
        this.shutdownHooks = shutdownHooks;
    }

    public void start() {
        try {
            channel.connect(address, new MessageDispatcher());
        } catch (final Exception e) {
            throw new IllegalStateException("Could not join the cluster", e);
        }
        shutdownHooks.register(new ShutdownHook() {
            @Override
            public String name() {
                return "Cluster channel";
            }

            @Override
            public Priority priority() {
                return Priority.LOW;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                channel.disconnect();
            }
        });
    }
}
