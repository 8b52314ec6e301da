package app.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import request.BaseRequest;

/**
 * Asks for the retained message of one topic, or for the stored topics matching a wildcard filter.
 */
public class RetainedMessageGetRequest extends BaseRequest {

    private final String topic;

    public RetainedMessageGetRequest(final long timestamp, @NotNull final String topic) {
        super(timestamp);
        checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getType() {
        return "RetainedMessageGetRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
