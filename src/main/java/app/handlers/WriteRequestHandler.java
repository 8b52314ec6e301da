/*
 * Applies a replicated attribute deletion to the local store, using the request's timestamp and
 * vector clock. Like the value merge handler, it extends the replication base class and declares
 * no result type. Both entry points cast the request and delegate to writeValue. The replica count
 * from the cluster config is passed to the base class at construction.
 */
package app.handlers;

import annotations.NotNull;
import app.dispatch.AbstractReplicationHandler;
import app.holder.AttributeReplicateDeleteRequest;
import app.keyindex.AttributeStore;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import request.FlowDescriptor;
import request.Request;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class WriteRequestHandler extends AbstractReplicationHandler {

    private static final Logger logger = LoggerFactory.getLogger(WriteRequestHandler.class);

    private final AttributeStore store;

    @Inject
    WriteRequestHandler(@Qualifier final ClientScope localRegistry,
                        @DirectPool final ClientScope remoteRegistry,
                        final NodeIdentity identity,
                        final ClusterConfigProvider configProvider,
                        final AttributeStore store) {

        super(localRegistry, remoteRegistry, identity, configProvider.getReplicationConfig().getReplicaCount(), logger);

        this.store = store;
    }

    /**
     * No value is passed here, only the compound key, timestamp and vector clock. The store's Void
     * future is returned directly, and the sender is not used.
     */
    public ListenableFuture<Void> writeValue(final @NotNull AttributeReplicateDeleteRequest request, final @NotNull String sender) {
        return store.mergeAttributeDeletion(request.getCompoundKey(), request.getTimestamp(), request.getVectorClock());
    }

    /**
     * Casts to AttributeReplicateDeleteRequest. Any other type throws ClassCastException, and
     * handleRequest below does the same.
     */
    @Override public ListenableFuture processRequest(final @NotNull FlowDescriptor request, final @NotNull String sender) {
        return writeValue((AttributeReplicateDeleteRequest) request, sender);
    }

    @Override public ListenableFuture handleRequest(final @NotNull Request request, final @NotNull String sender) {
        return writeValue((AttributeReplicateDeleteRequest) request, sender);
    }

}
