/*
 * Value object pairing a segment key with an immutable map of children. Equality and hashing use
 * exactly these two fields, so equal segments always share a hash code and collapse in sets.
 */
package tree;

import com.google.common.collect.ImmutableMap;

import java.util.Objects;

/**
 * One segment of the topic tree, identified by its segment key, with its entries.
 */
public class TopicSegment {

    private final String segmentKey;
    private final ImmutableMap<?, ?> children;

    public TopicSegment(final String segmentKey, final ImmutableMap<?, ?> children) {
        this.segmentKey = segmentKey;
        this.children = children;
    }

    public String getSegmentKey() {
        return segmentKey;
    }

    public ImmutableMap<?, ?> getChildren() {
        return children;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicSegment)) {
            return false;
        }
        final TopicSegment that = (TopicSegment) o;
        // Objects.equals tolerates null fields, and map equality compares only the mappings, not
        // entry order.
        return Objects.equals(segmentKey, that.segmentKey) && Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segmentKey, children);
    }
}
