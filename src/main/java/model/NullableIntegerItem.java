/*
 * Holds six values of one entry, fixed at construction, and compares entries by all six.
 */
package model;

import java.util.Objects;


/**
 * One receiver of a publish with its delivery values and at most one subscription identifier.
 */
public class NullableIntegerItem {

    private final String topic;
    private final int packetId;
    private final byte qos;
    private final String contentType;
    /**
     * This field is boxed, so it can hold null, unlike the primitive packetId and qos.
     */
    private final Integer userProperties;
    private final String correlationData;

    public NullableIntegerItem(final String topic, final int packetId, final byte qos, final String contentType,
                 final Integer userProperties, final String correlationData) {
        this.topic = topic;
        this.packetId = packetId;
        this.qos = qos;
        this.contentType = contentType;
        this.userProperties = userProperties;
        this.correlationData = correlationData;
    }

    public String getTopic() {
        return topic;
    }

    public int getPacketId() {
        return packetId;
    }

    public byte getQos() {
        return qos;
    }

    public String getContentType() {
        return contentType;
    }

    public Integer getUserProperties() {
        return userProperties;
    }

    public String getCorrelationData() {
        return correlationData;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used instead of instanceof, so a subclass instance never equals a plain one,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final NullableIntegerItem that = (NullableIntegerItem) o;
        // The primitives are compared first with ==, then the four reference fields with
        // Objects.equals, which treats two nulls as equal.
        return packetId == that.packetId && qos == that.qos && Objects.equals(topic, that.topic)
                && Objects.equals(contentType, that.contentType) && Objects.equals(userProperties, that.userProperties)
                && Objects.equals(correlationData, that.correlationData);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal entries share a hash. Objects.hash accepts
        // null fields.
        return Objects.hash(topic, packetId, qos, contentType, userProperties, correlationData);
    }
}
