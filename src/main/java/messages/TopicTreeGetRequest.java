package messages;

import annotations.NotNull;
import request.FlowDescriptor;

/**
 * Asks the node owning a segment for the receivers of a published topic.
 */
public class TopicTreeGetRequest implements FlowDescriptor {

    @NotNull
    private final String segmentKey;
    @NotNull
    private final String topic;

    public TopicTreeGetRequest(@NotNull final String segmentKey, @NotNull final String topic) {
        this.segmentKey = segmentKey;
        this.topic = topic;
    }

    @NotNull
    public String getKey() {
        return segmentKey;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @Override
    public String key() {
        return segmentKey;
    }
}
