package app.ext;

import request.FlowDescriptor;

/**
 * Asks the owner of a key to take over what this node holds for it: carries the key, the id of the
 * node that forwards it, whether the owner must take it over even if it holds the key already, and
 * until when the request counts.
 */
public class ForwardRequest implements FlowDescriptor {

    private final String key;
    private final String senderNodeId;
    private final boolean force;
    private final long expiry;

    public ForwardRequest(final String key, final String senderNodeId, final boolean force, final long expiry) {
        this.key = key;
        this.senderNodeId = senderNodeId;
        this.force = force;
        this.expiry = expiry;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getSenderNodeId() {
        return senderNodeId;
    }

    public boolean isForce() {
        return force;
    }

    public long getExpiry() {
        return expiry;
    }
}
