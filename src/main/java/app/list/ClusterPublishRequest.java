/*
 * Immutable holder for one publish sent as a cluster request: the message plus its QoS, topic,
 * retain, duplicate, ordered and persistent flags, and optional subscription identifiers. Every
 * value is fixed in the constructor and read back through getters, and getType returns the
 * constant "ClusterPublishRequest".
 */
package app.list;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.collect.ImmutableList;

import publish.PublishMessage;

import request.Request;

public class ClusterPublishRequest implements Request {

    @NotNull
    private final PublishMessage message;
    private final int qos;
    @NotNull
    private final String topic;
    private final boolean retain;
    private final boolean duplicate;
    private final boolean ordered;
    private final boolean persistent;

    /**
     * Null and an empty list are distinct values here; the getter hands back whichever one was
     * passed in.
     */
    @Nullable
    private final ImmutableList<Integer> subscriptionIdentifiers;

    /**
     * Stores every argument unchanged and validates nothing, so the annotations only document what
     * callers must pass.
     */
    public ClusterPublishRequest(
            @NotNull final PublishMessage message,
            final int qos,
            @NotNull final String topic,
            final boolean retain,
            final boolean duplicate,
            final boolean ordered,
            final boolean persistent,
            @Nullable final ImmutableList<Integer> subscriptionIdentifiers) {

        this.message = message;
        this.qos = qos;
        this.topic = topic;
        this.retain = retain;
        this.duplicate = duplicate;
        this.ordered = ordered;
        this.persistent = persistent;
        this.subscriptionIdentifiers = subscriptionIdentifiers;
    }

    @Override
    @NotNull
    public String getType() {
        return "ClusterPublishRequest";
    }

    @NotNull
    public PublishMessage getMessage() {
        return message;
    }

    public int getQos() {
        return qos;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    public boolean getRetain() {
        return retain;
    }

    public boolean getDuplicate() {
        return duplicate;
    }

    public boolean getOrdered() {
        return ordered;
    }

    public boolean getPersistent() {
        return persistent;
    }

    @Nullable
    public ImmutableList<Integer> getSubscriptionIdentifiers() {
        return subscriptionIdentifiers;
    }
}
