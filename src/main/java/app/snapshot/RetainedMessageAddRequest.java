/*
 * Request to add a retained message under a topic, stamped with the timestamp handed to
 * BaseRequest. The constructor rejects a null topic or message, and getKey returns the topic, so
 * every request for the same topic reports the same key.
 */
package app.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import request.BaseRequest;

import retained.RetainedMessage;

public class RetainedMessageAddRequest extends BaseRequest {

    private final RetainedMessage retainedMessage;
    private final String topic;

    public RetainedMessageAddRequest(final long timestamp,
                                     @NotNull final String topic,
                                     @NotNull final RetainedMessage retainedMessage) {

        super(timestamp);

        // checkNotNull throws NullPointerException with the given message; the superclass is
        // already constructed by then, because super must come first.
        checkNotNull(topic, "Topic must not be null");
        checkNotNull(retainedMessage, "Retained message must not be null");

        this.retainedMessage = retainedMessage;
        this.topic = topic;
    }

    @Override
    public String getType() {
        return "RetainedMessageAddRequest";
    }

    public RetainedMessage getRetainedMessage() {
        return retainedMessage;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
