/*
 * Cluster message that carries a whole set of TopicSubscription flows at once. The set is stored
 * as passed, and getType returns "IncomingMessageFlowReplicateAllRequest".
 */
package message.flow;

import annotations.NotNull;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

import flowcontrol.TopicSubscription;

public class IncomingMessageFlowReplicateAllRequest implements ClusterMessage {


    public IncomingMessageFlowReplicateAllRequest(@NotNull final ImmutableSet<TopicSubscription> flows) {
        this.flows = flows;
    }

    /**
     * Declaring the field after the constructor changes nothing; the constructor still assigns it
     * exactly once.
     */
    @NotNull
    private final ImmutableSet<TopicSubscription> flows;

    @NotNull
    public ImmutableSet<TopicSubscription> getFlows() {
        return flows;
    }

    @Override
    public @NotNull String getType() {
        return "IncomingMessageFlowReplicateAllRequest";
    }
}
