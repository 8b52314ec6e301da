/*
 * Holds one retained message as stored and sent between nodes; every field but the timestamp is
 * fixed at construction, and equality and hashing are defined over the content, comparing the two
 * byte arrays by their contents.
 */
package retained;

import events.EventPayload;
import metadata.Headers;
import mqtt.Qos;

import java.util.Arrays;
import java.util.Objects;

/**
 * A retained message: payload, qos, payload id, timestamp, user properties, response topic,
 * content type, correlation data and payload format indicator.
 */
public class RetainedMessage {

    /**
     * Kept as passed; the getter hands out this same array, so a caller writing into it changes
     * the message.
     */
    private final byte[] payload;
    private final Qos qos;
    private final Long payloadId;
    /**
     * The only mutable field; it is part of both equals and hashCode, so changing it while the
     * message sits in a hash-based set or serves as a map key leaves it under its old hash.
     */
    private long timestamp;
    private final EventPayload tags;
    private final String clientId;
    private final String topic;
    private final byte[] correlationId;
    private final Headers headers;

    public RetainedMessage(final byte[] payload, final Qos qos, final Long payloadId, final long timestamp,
                           final EventPayload tags, final String clientId, final String topic,
                           final byte[] correlationId, final Headers headers) {
        this.payload = payload;
        this.qos = qos;
        this.payloadId = payloadId;
        this.timestamp = timestamp;
        this.tags = tags;
        this.clientId = clientId;
        this.topic = topic;
        this.correlationId = correlationId;
        this.headers = headers;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Qos getQos() {
        return qos;
    }

    public Long getPayloadId() {
        return payloadId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public EventPayload getTags() {
        return tags;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getCorrelationId() {
        return correlationId;
    }

    public Headers getHeaders() {
        return headers;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RetainedMessage that = (RetainedMessage) o;
        // Byte arrays compare by content, headers by reference: two messages with equal but
        // distinct Headers objects are not equal.
        return timestamp == that.timestamp && Arrays.equals(payload, that.payload) && qos == that.qos
                && Objects.equals(payloadId, that.payloadId) && Objects.equals(tags, that.tags)
                && Objects.equals(clientId, that.clientId) && Objects.equals(topic, that.topic)
                && Arrays.equals(correlationId, that.correlationId) && headers == that.headers;
    }

    @Override
    public int hashCode() {
        // Hashes only payload, qos, timestamp and topic, all of which equals also checks, so equal
        // messages always share a hash.
        return Objects.hash(Arrays.hashCode(payload), qos, timestamp, topic);
    }
}
