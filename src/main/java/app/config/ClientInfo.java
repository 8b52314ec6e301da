package app.config;

import cluster.dispatch.NodeIdentity;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * What the client views show about this node: its id, since when it runs, and the default byte
 * limit per channel (0 means no limit).
 */
@LazySingleton
public class ClientInfo {

    private final NodeIdentity nodeIdentity;
    private final long timestamp = System.currentTimeMillis();

    @Inject
    public ClientInfo(final NodeIdentity nodeIdentity) {
        this.nodeIdentity = nodeIdentity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getNodeId() {
        return nodeIdentity.getNodeId();
    }

    public long getDefaultLimit() {
        return 0;
    }
}
