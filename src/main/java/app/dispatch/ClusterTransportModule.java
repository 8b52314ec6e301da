package app.dispatch;

import app.binding2.SharedExecutor;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import channel.Channel2;
import cluster.channel.ClusterChannel;
import cluster.dispatch.NodeIdentity;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import scope.ClientScope;
import sender.MessageSender;
import transport.ClusterTransport;

import java.util.concurrent.Executors;

/**
 * The cluster transport: the channel under each name its users know it by, the two ownership
 * rings (each starting with this node alone) and the executor shared by cluster messages; the
 * handler of incoming requests is bound by {@link RequestDispatchModule}.
 */
public class ClusterTransportModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClusterChannel.class).to(Channel2.class);
        bind(ClusterTransport.class).to(Channel2.class);
        bind(MessageSender.class).to(Channel2.class);
    }

    @Provides
    @Singleton
    @Qualifier
    ClientScope runningNodes(final NodeIdentity identity) {
        return new ClientScope(ImmutableList.of(identity.getNodeId()));
    }

    @Provides
    @Singleton
    @DirectPool
    ClientScope reachableNodes(final NodeIdentity identity) {
        return new ClientScope(ImmutableList.of(identity.getNodeId()));
    }

    @Provides
    @Singleton
    @SharedExecutor
    ListeningExecutorService sharedExecutor(final ConfigReader config) {
        return MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(
                config.getInt(ConfigDefaults.CLUSTER_THREAD_POOL_SIZE_MAXIMUM),
                new ThreadFactoryBuilder().setNameFormat("cluster-shared-%d").setDaemon(true).build()));
    }
}
