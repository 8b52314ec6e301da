/*
 * An immutable value type. Equality and hash code both use all three fields, so two answers count
 * as equal only when the state, the size and the node id all match.
 */
package backup.messages;

import app.backup2.DataExport;

import java.util.Objects;

/**
 * A node's answer to an export: how it ended, the size of what it wrote and the node's id.
 */
public class ScopedKey {

    private final DataExport state;
    private final long size;
    private final String nodeId;

    public ScopedKey(final DataExport state, final long size, final String nodeId) {
        this.state = state;
        this.size = size;
        this.nodeId = nodeId;
    }

    public DataExport getState() {
        return state;
    }

    public long getSize() {
        return size;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, and it lets an instance of a subclass compare equal.
        if (!(o instanceof ScopedKey)) {
            return false;
        }
        final ScopedKey that = (ScopedKey) o;
        // The state is compared by reference with ==. The node id may be null on either side, so
        // it is compared with Objects.equals.
        return size == that.size && state == that.state && Objects.equals(nodeId, that.nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, size, nodeId);
    }
}
