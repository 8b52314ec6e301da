/*
 * Cluster request carrying one TopicSubscription flow. getKey returns the flow's topic, so
 * requests for the same topic share a key, and getType returns "IncomingMessageFlowPutRequest".
 */
package message.flow;

import annotations.NotNull;

import flowcontrol.TopicSubscription;

import request.FlowDescriptor;

public class IncomingMessageFlowPutRequest implements FlowDescriptor {

    @NotNull
    private final TopicSubscription flow;

    public IncomingMessageFlowPutRequest(@NotNull final TopicSubscription flow) {
        this.flow = flow;
    }

    @NotNull
    public TopicSubscription getFlow() {
        return flow;
    }

    @Override
    @NotNull
    public String getType() {
        return "IncomingMessageFlowPutRequest";
    }

    @Override
    @NotNull
    public String getKey() {
        return flow.getTopic();
    }
}
