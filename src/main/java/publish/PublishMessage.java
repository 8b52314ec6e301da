package publish;

import backend.Backend;
import com.google.common.collect.ImmutableList;
import events.EventPayload;
import metadata.Headers;
import mqtt.Qos;
import payload.PayloadMissingException;

import java.util.Arrays;
import java.util.Objects;

/**
 * A PUBLISH as it travels between nodes and queues. Built with {@link PublishFactory.PublishBuilder}.
 */
public class PublishMessage implements Backend {

    private final long messageId;
    private final int packetId;
    private final String clientId;
    private final int timeout;
    private final boolean missed;
    private final boolean dup;
    private final Qos qos;
    private final String topic;
    private final byte[] payload;
    private final Long payloadId;
    private final long timestamp;
    private final String responseTopic;
    private final String contentType;
    private final Headers headers;
    private final byte[] correlationId;
    private final EventPayload recordTags;
    private final ImmutableList<Integer> subscriptionIds;

    PublishMessage(final PublishFactory.PublishBuilder b) {
        this.messageId = b.messageId;
        this.packetId = b.packetId;
        this.clientId = b.clientId;
        this.timeout = b.timeout;
        this.missed = b.missed;
        this.dup = b.dup;
        this.qos = b.qos;
        this.topic = b.topic;
        this.payload = b.payload;
        this.payloadId = b.payloadId;
        this.timestamp = b.timestamp;
        this.responseTopic = b.responseTopic;
        this.contentType = b.contentType;
        this.headers = b.headers;
        this.correlationId = b.correlationId;
        this.recordTags = b.recordTags;
        this.subscriptionIds = b.subscriptionIds;
    }

    /**
     * @throws PayloadMissingException when the payload is no longer held, only its id
     */
    public byte[] getPayload() {
        if (payload == null) {
            throw new PayloadMissingException("Payload " + payloadId + " not found");
        }
        return payload;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getPacketId() {
        return packetId;
    }

    public String getClientId() {
        return clientId;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isMissed() {
        return missed;
    }

    public boolean isDup() {
        return dup;
    }

    public Qos getQos() {
        return qos;
    }

    public String getTopic() {
        return topic;
    }

    public Long getPayloadId() {
        return payloadId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getResponseTopic() {
        return responseTopic;
    }

    public String getContentType() {
        return contentType;
    }

    public Headers getHeaders() {
        return headers;
    }

    public byte[] getCorrelationId() {
        return correlationId;
    }

    public EventPayload getRecordTags() {
        return recordTags;
    }

    public ImmutableList<Integer> getSubscriptionIds() {
        return subscriptionIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PublishMessage that = (PublishMessage) o;
        return messageId == that.messageId && packetId == that.packetId && timeout == that.timeout
                && missed == that.missed && dup == that.dup && timestamp == that.timestamp && qos == that.qos
                && Objects.equals(clientId, that.clientId) && Objects.equals(topic, that.topic)
                && Arrays.equals(payload, that.payload) && Objects.equals(payloadId, that.payloadId)
                && Objects.equals(responseTopic, that.responseTopic) && Objects.equals(contentType, that.contentType)
                && headers == that.headers && Arrays.equals(correlationId, that.correlationId)
                && Objects.equals(recordTags, that.recordTags) && Objects.equals(subscriptionIds, that.subscriptionIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId, packetId, clientId, topic, timestamp);
    }
}
