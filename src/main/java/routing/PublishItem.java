/*
 * Carries one receiver of a batched publish; the packed options byte is read back whole by two
 * getters and tested for single bits by two others, and equality and hashing cover all six fields.
 */
package routing;

import subscriber.QosCalculator;

import java.util.Objects;
import java.util.ArrayList;

/**
 * One receiver of a batched publish with its delivery values; the list holds its subscription
 * identifiers. The qos byte holds the delivery options packed by {@link QosCalculator}.
 */
public class PublishItem {

    private final String clientId;
    private final int packetId;
    private final byte qos;
    private final String contentType;
    /**
     * Stored as passed, not copied; changing the list after construction changes equals and
     * hashCode, and order counts, since ArrayList equality compares element by element.
     */
    private final ArrayList<Integer> subscriptionIdentifiers;
    private final String correlationData;

    public PublishItem(final String clientId, final int packetId, final byte qos, final String contentType,
                 final ArrayList<Integer> subscriptionIdentifiers, final String correlationData) {
        this.clientId = clientId;
        this.packetId = packetId;
        this.qos = qos;
        this.contentType = contentType;
        this.subscriptionIdentifiers = subscriptionIdentifiers;
        this.correlationData = correlationData;
    }

    public String getClientId() {
        return clientId;
    }

    public int getPacketId() {
        return packetId;
    }

    public byte getQos() {
        return qos;
    }

    /**
     * The same byte as getQos, unmasked.
     */
    public byte getDeliveryOptions() {
        return qos;
    }

    /**
     * True when the RETAIN_AS_PUBLISHED bit is set in the packed byte, whatever the other bits
     * hold.
     */
    public boolean isWillMessage() {
        return (qos & QosCalculator.RETAIN_AS_PUBLISHED) != 0;
    }

    /**
     * True when the NO_LOCAL bit is set; the mask keeps only that bit, so other options never
     * affect the result.
     */
    public boolean getOptions() {
        return (qos & QosCalculator.NO_LOCAL) != 0;
    }

    public String getContentType() {
        return contentType;
    }

    public ArrayList<Integer> getSubscriptionIdentifiers() {
        return subscriptionIdentifiers;
    }

    public String getCorrelationData() {
        return correlationData;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PublishItem that = (PublishItem) o;
        // Packet id and the options byte compare as primitives; the rest go through
        // Objects.equals, so two nulls match.
        return packetId == that.packetId && qos == that.qos && Objects.equals(clientId, that.clientId)
                && Objects.equals(contentType, that.contentType) && Objects.equals(subscriptionIdentifiers, that.subscriptionIdentifiers)
                && Objects.equals(correlationData, that.correlationData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, packetId, qos, contentType, subscriptionIdentifiers, correlationData);
    }
}
