package message.flow;

import annotations.NotNull;

import request.FlowDescriptor;

/**
 * Asks the node owning a topic for its stored packet ids; the owner takes them (reads and removes)
 * and answers with a PacketIdSet.
 */
public class FlowFetchRequest implements FlowDescriptor {

    @NotNull
    private final String topic;

    public FlowFetchRequest(@NotNull final String topic) {
        this.topic = topic;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @Override
    @NotNull
    public String getType() {
        return "FlowFetchRequest";
    }

    /**
     * The topic is the request key, like for IncomingMessageFlowPutRequest.
     */
    @Override
    @NotNull
    public String getKey() {
        return topic;
    }
}
