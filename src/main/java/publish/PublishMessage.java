package publish;

import backend.Backend;
import com.google.common.collect.ImmutableList;
import events.EventPayload;
import metadata.Headers;
import mqtt.Qos;
import packets.Packet;
import payload.PayloadMissingException;
import time.TimeCalculator;

import java.util.Arrays;
import java.util.Objects;

/**
 * A PUBLISH as it travels between nodes and queues. Built with {@link PublishFactory.PublishBuilder}.
 * The message id is the publish id, the client id the id of the cluster node the publish was made
 * on, the timeout its message expiry interval, the missed flag its retain flag, the headers its
 * payload format indicator and the record tags its user properties. The sequence, its counter and
 * the persistent flag are kept on this node only.
 */
public class PublishMessage implements Backend, Packet {

    private final long messageId;
    private int packetId;
    private final String clientId;
    private final int timeout;
    private final boolean missed;
    private final boolean dup;
    private final Qos qos;
    private final String topic;
    private final byte[] payload;
    private final Long payloadId;
    private long timestamp;
    private final boolean persistent;
    private long sequence;
    private TimeCalculator sequenceCounter;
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
        this.persistent = b.persistent;
        this.sequence = b.sequence;
        this.sequenceCounter = b.sequenceCounter;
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

    /**
     * Same as {@link #getPayload()}.
     */
    public byte[] getMessage() {
        return getPayload();
    }

    /**
     * Checks that the payload is held.
     *
     * @throws PayloadMissingException when it is not
     */
    public byte[] loadPayload() {
        return getPayload();
    }

    byte[] payloadOrNull() {
        return payload;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getPublishId() {
        return messageId;
    }

    public String getClusterId() {
        return clientId;
    }

    /**
     * The id of this publish in the whole cluster: the node it was made on and its publish id.
     */
    public String getUniqueId() {
        return clientId + "_" + messageId;
    }

    /**
     * Same as {@link #getUniqueId()}.
     */
    public String getId() {
        return getUniqueId();
    }

    @Override
    public int getPacketId() {
        return packetId;
    }

    public int getPacketIdentifier() {
        return packetId;
    }

    @Override
    public void setPacketId(final int packetId) {
        this.packetId = packetId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(final long sequence) {
        this.sequence = sequence;
    }

    /**
     * The key under which the sequence is drawn: the timestamp.
     */
    public long getSequenceKey() {
        return timestamp;
    }

    public TimeCalculator getSequenceCounter() {
        return sequenceCounter;
    }

    public void setSequenceCounter(final TimeCalculator sequenceCounter) {
        this.sequenceCounter = sequenceCounter;
    }

    /**
     * Gives this publish the next timestamp of the clock, at least its own.
     */
    public void assignTimestamp(final TimeCalculator timeCalculator) {
        this.timestamp = timeCalculator.nextTimestamp(timestamp, 1L);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getClientId() {
        return clientId;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * In seconds; Long.MAX_VALUE for a publish without message expiry (a negative timeout).
     */
    public long getMessageExpiryInterval() {
        return timeout < 0 ? Long.MAX_VALUE : timeout;
    }

    public boolean isMissed() {
        return missed;
    }

    public boolean isRetained() {
        return missed;
    }

    public boolean isRetain() {
        return missed;
    }

    public boolean isDup() {
        return dup;
    }

    public boolean isDuplicateDelivery() {
        return dup;
    }

    public Qos getQos() {
        return qos;
    }

    public Qos getQoS() {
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

    public Headers getPayloadFormatIndicator() {
        return headers;
    }

    public byte[] getCorrelationId() {
        return correlationId;
    }

    public byte[] getCorrelationData() {
        return correlationId;
    }

    public EventPayload getRecordTags() {
        return recordTags;
    }

    public EventPayload getUserProperties() {
        return recordTags;
    }

    public ImmutableList<Integer> getSubscriptionIds() {
        return subscriptionIds;
    }

    public ImmutableList<Integer> getSubscriptionIdentifiers() {
        return subscriptionIds;
    }

    /**
     * The number of subscriptions (by their identifiers) this message was matched to.
     */
    public int getTargetCount() {
        return subscriptionIds == null ? 0 : subscriptionIds.size();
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
