/*
 * Carries the deletion of one topic's retained message together with the timestamp and vector
 * clock handed to SessionRequest. The topic serves as both the payload and the request key.
 */
package app.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import clock.VectorClock;

import request.SessionRequest;

/**
 * Deletes the retained message of a topic, with the vector clock of the deletion.
 */
public class RetainedMessageDeleteRequest extends SessionRequest {

    private final String topic;

    /**
     * Java requires the super call first, so the clock reaches SessionRequest before this null
     * check. A null clock or topic still fails construction with a NullPointerException.
     */
    public RetainedMessageDeleteRequest(final long timestamp, @NotNull final VectorClock vectorClock, @NotNull final String topic) {
        super(timestamp, vectorClock);
        checkNotNull(vectorClock, "Vector clock must not be null");
        checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getType() {
        return "RetainedMessageDeleteRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
