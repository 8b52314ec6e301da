package storage;

import app.response.AsyncRequest;

import buckets.BucketCoordinator;
import buckets.BucketExecutor;

import channel.Channel2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

import common.Cache2;

import futures.FutureUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import request.FlowDescriptor;
import request.RequestFuture;

import rpc.RequestProvider;

import scope.ClientScope;

/**
 * Base of the replicated stores: which node owns a key (the consistent-hash ring of the running
 * nodes) and which nodes hold its replicas, and sending a change to those replicas.
 */
public abstract class BaseAttributeStore {

    protected final ClientScope clientScope;
    protected final Channel2 rpcClient;
    /**
     * Replicas kept besides the owner's copy.
     */
    protected final int replicaCount;
    /**
     * Who owns a key, for callers that always send to the owner.
     */
    protected final OwnerRouter bucketRouter = new OwnerRouter();
    /**
     * The running nodes as partitions: a key's partition is its owner.
     */
    protected final Partitioner partitioner = new Partitioner();

    protected BaseAttributeStore(final ClientScope clientScope, final Channel2 rpcClient, final int replicaCount) {
        this.clientScope = clientScope;
        this.rpcClient = rpcClient;
        this.replicaCount = replicaCount;
    }

    public int getReplicaCount() {
        return replicaCount;
    }

    /**
     * An identifier for the store type, used in logs.
     */
    protected String getTypeName() {
        return getClass().getSimpleName();
    }

    /**
     * The name of the store in log lines.
     */
    protected String getComponentName() {
        return getTypeName();
    }

    /**
     * The node that owns the key.
     */
    protected String getOwnerNode(final String key) {
        return clientScope.getOwner(key);
    }

    protected String resolveNode(final String key) {
        return getOwnerNode(key);
    }

    /**
     * The replicas of the key, the owner not included.
     */
    protected ImmutableSet<String> getReplicaNodes(final String key) {
        return clientScope.getReplicas(key, replicaCount);
    }

    /**
     * The owner of the key followed by its replicas.
     */
    protected Set<String> getNodesForKey(final String key) {
        final String owner = getOwnerNode(key);
        final ImmutableSet.Builder<String> nodes = ImmutableSet.builder();
        if (owner != null) {
            nodes.add(owner);
        }
        return nodes.addAll(getReplicaNodes(key)).build();
    }

    /**
     * The owner of the key when it is among the given nodes, else the first of them.
     */
    protected String selectNode(final Set<String> nodes, final String key) {
        final String owner = getOwnerNode(key);
        if (owner != null && nodes.contains(owner)) {
            return owner;
        }
        return nodes.isEmpty() ? owner : nodes.iterator().next();
    }

    /**
     * Sends the request to every replica of its routing key; one request future per replica.
     */
    protected <Q extends FlowDescriptor> ImmutableList<RequestFuture<Void, Q>> sendToReplicas(final Q request) {
        final ImmutableList.Builder<RequestFuture<Void, Q>> requests = ImmutableList.builder();
        for (final String replica : getReplicaNodes(request.getRoutingKey())) {
            requests.add(rpcClient.send(request, replica, Void.class));
        }
        return requests.build();
    }

    protected <Q extends FlowDescriptor> ImmutableList<RequestFuture<Void, Q>> replicateToReplicas(final Q request) {
        return sendToReplicas(request);
    }

    /**
     * Sends the request to every replica of its routing key. The returned future completes when
     * every replica's answer was handled by a listener that {@link #attach(Replication,
     * RequestProvider)} attaches (e.g. through util.FutureTransformer), with the first failure if
     * any; until then it is pending.
     */
    protected <Q extends FlowDescriptor> Replication<Q> replicate(final Q request, final Executor executor) {
        final ImmutableList.Builder<RequestFuture<Void, Q>> requests = ImmutableList.builder();
        for (final String replica : getReplicaNodes(request.getRoutingKey())) {
            requests.add(rpcClient.send(request, replica, Void.class, executor));
        }
        return new Replication<>(requests.build(), executor);
    }

    /**
     * Attaches a new listener from the provider to every replica request; a plain listener when
     * none is given.
     */
    public static <Q extends FlowDescriptor> ListenableFuture<Void> attach(final Replication<Q> replication,
                                                                            final RequestProvider<Void, Q> provider) {
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
        for (final RequestFuture<Void, Q> request : replication.requests) {
            final AsyncRequest<Void, Q> listener = provider == null ? new AsyncRequest<Void, Q>() {
            } : provider.get();
            futures.add(request.execute(listener, replication.executor));
        }
        replication.setFuture(FutureUtils.allAsVoid(futures.build()));
        return replication;
    }

    /**
     * Empties every bucket of the store, each on its own bucket thread.
     */
    protected ListenableFuture<Void> clearBuckets(final Cache2 store, final BucketExecutor executor) {
        final List<ListenableFuture<Void>> futures = executor.submitToAll(new BucketCoordinator.BucketTask<Void>() {
            @Override
            public Void doTask(final int bucket, final ImmutableList<Integer> buckets, final int counter) {
                store.clear(bucket);
                return null;
            }
        });
        return FutureUtils.allAsVoid(futures);
    }

    /**
     * The pending requests of one replication; completes once their listeners are attached and
     * have all answered.
     */
    public static final class Replication<Q extends FlowDescriptor> extends AbstractFuture<Void> {

        private final ImmutableList<RequestFuture<Void, Q>> requests;
        private final Executor executor;

        private Replication(final ImmutableList<RequestFuture<Void, Q>> requests, final Executor executor) {
            this.requests = requests;
            this.executor = executor;
        }

        @Override
        protected boolean setFuture(final ListenableFuture<? extends Void> future) {
            return super.setFuture(future);
        }
    }

    public final class Partitioner {

        private Partitioner() {
        }

        public String partitionFor(final String key) {
            return getOwnerNode(key);
        }

        public ImmutableSet<String> getPartitions() {
            return clientScope.getNodeIds();
        }

        public int getPartitionCount() {
            return getPartitions().size();
        }
    }

    public final class OwnerRouter {

        private OwnerRouter() {
        }

        public String getOwnerNode(final String key) {
            return BaseAttributeStore.this.getOwnerNode(key);
        }
    }
}
