/*
 * Replication form of a retained-message add: it carries a topic and a retained message alongside
 * the timestamp and vector clock given to SessionRequest. Null arguments are rejected with
 * NullPointerException, and getKey returns the topic, so requests for the same topic share a key.
 */
package app.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import clock.VectorClock;

import request.SessionRequest;

import retained.RetainedMessage;

public class RetainedMessageReplicateAddRequest extends SessionRequest {

    private final String topic;
    private final RetainedMessage retainedMessage;

    public RetainedMessageReplicateAddRequest(final long timestamp,
                                              @NotNull final VectorClock vectorClock,
                                              @NotNull final String topic,
                                              @NotNull final RetainedMessage retainedMessage) {
        super(timestamp, vectorClock);

        // The vector clock reaches the super constructor before this check runs, because Java
        // requires super first; a null clock is therefore rejected only after SessionRequest has
        // received it.
        checkNotNull(vectorClock, "Vector clock must not be null");
        checkNotNull(topic, "Topic must not be null");
        checkNotNull(retainedMessage, "Retained message must not be null");

        this.topic = topic;
        this.retainedMessage = retainedMessage;
    }

    @Override
    public String getType() {
        return "RetainedMessageReplicateAddRequest";
    }

    public String getTopic() {
        return topic;
    }

    public RetainedMessage getRetainedMessage() {
        return retainedMessage;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
