package app.snapshot;

import request.FlowDescriptor;

/**
 * Replicates the removal of the retained message of a topic to a replica.
 */
public class RetainedMessageReplicateRemoveRequest implements FlowDescriptor {

    private final String topic;

    public RetainedMessageReplicateRemoveRequest(final String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String key() {
        return topic;
    }
}
