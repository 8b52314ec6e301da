/*
 * Answers topic tree retrieve requests from the local TopicTree. processFlow and process both cast
 * their payload and call fetchTopics, which looks up the request's topic with its filter. The
 * result comes back as an already completed future. The base processor receives the scopes, the
 * node identity and a request timeout read from the cluster configuration.
 */
package topictree;

import annotations.NotNull;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import app.dispatch.AbstractRequestProcessor;
import app.entries.TopicEntry;
import qualifiers.Qualifier;
import qualifiers.DirectPool;
import scope.ClientScope;
import app.topics.TopicTree;
import app.topictree.TopicTreeRetrieveRequest;
import types.SetType;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.FlowDescriptor;
import request.Request;

public class TopicTreeRequest extends AbstractRequestProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TopicTreeRequest.class);

    @NotNull
    private final TopicTree topicTree;

    @Inject
    public TopicTreeRequest(@Qualifier @NotNull final ClientScope clientScope,
                            @DirectPool @NotNull final ClientScope directClientScope,
                            @NotNull final NodeIdentity myNodeIdentity,
                            final ClusterConfigProvider clusterConfigProvider,
                            @NotNull final TopicTree topicTree) {
        // The timeout is read once at construction, so later changes to the cluster configuration
        // do not reach this processor.
        super(clientScope, directClientScope, myNodeIdentity, clusterConfigProvider.getClusterConfig().getRequestTimeout(), LOG);

        this.topicTree = topicTree;
    }

    @NotNull
    public ListenableFuture<ImmutableSet<TopicEntry>> fetchTopics(@NotNull final TopicTreeRetrieveRequest request, @NotNull final String nodeId) {
        // The lookup runs synchronously on the calling thread. An exception from getTopics is
        // thrown to the caller rather than failing the returned future.
        final ImmutableSet<TopicEntry> topics = topicTree.getTopics(request.getTopic(), request.getFilter());
        return Futures.immediateFuture(topics);
    }

    @NotNull
    @Override
    protected Class<ImmutableSet<TopicEntry>> resultClass() {
        // Tells the base processor to read results as ImmutableSet, the type that fetchTopics
        // produces.
        return SetType.immutableSetClass();
    }

    @NotNull
    @Override
    public ListenableFuture processFlow(@NotNull final FlowDescriptor payload, @NotNull final String nodeId) {
        // The cast throws ClassCastException for any payload that is not a TopicTreeRetrieveRequest.
        // The same holds in process.
        return fetchTopics((TopicTreeRetrieveRequest) payload, nodeId);
    }

    @NotNull
    @Override
    public ListenableFuture process(@NotNull final Request request, @NotNull final String nodeId) {
        return fetchTopics((TopicTreeRetrieveRequest) request, nodeId);
    }
}
