package app.snapshot;

import request.FlowDescriptor;

/**
 * Asks the owner of a topic to remove its retained message.
 */
public class RetainedMessageRemoveRequest implements FlowDescriptor {

    private final String topic;

    public RetainedMessageRemoveRequest(final String topic) {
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
