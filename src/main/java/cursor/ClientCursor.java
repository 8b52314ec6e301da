package cursor;

import channel.Channel2;

import common.AttributeScope;

import scope.ClientScope;

/**
 * Where a versioned load of one kind of data stands: the channel to send the batches over, the
 * nodes that own the keys, and the configuration version the load was started with (the number of
 * replicas each key has besides its owner). As a scope it selects the keys this node no longer
 * holds: it is neither their owner nor one of their replicas.
 */
public class ClientCursor implements AttributeScope {

    private final Channel2 channel;
    private final ClientScope scope;
    private final int version;

    public ClientCursor(final Channel2 channel, final ClientScope scope, final int version) {
        this.channel = channel;
        this.scope = scope;
        this.version = version;
    }

    public Channel2 getChannel() {
        return channel;
    }

    public ClientScope getScope() {
        return scope;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean match(final String key) {
        final String nodeId = channel.getNodeId();
        return !nodeId.equals(scope.getOwner(key)) && !scope.getReplicas(key, version).contains(nodeId);
    }
}
