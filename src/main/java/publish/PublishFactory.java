/*
 * Builds PublishMessage instances through a mutable builder whose package-visible fields the
 * PublishMessage constructor reads directly. Callers either set values one by one or start from an
 * existing publish with from() and override a few fields, as copyWith does. The builder has two
 * names for each stored value: an MQTT-style with* method (publish id, cluster id, retain, user
 * properties) and a short setter named after the stored field (messageId, clientId, missed,
 * recordTags). The only shared state is the static publish id counter, which build() draws from
 * when no id was given.
 */
package publish;

import com.google.common.collect.ImmutableList;
import events.EventPayload;
import metadata.Headers;
import mqtt.Qos;
import time.TimeCalculator;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds {@link PublishMessage}s.
 */
public final class PublishFactory {

    /**
     * Publish ids of this node; a publish built without one gets the next.
     */
    private static final AtomicLong PUBLISH_IDS = new AtomicLong(System.currentTimeMillis());

    /**
     * No instances are needed: the class holds only the static counter, copyWith and the nested
     * builder.
     */
    private PublishFactory() {
    }

    /**
     * A copy of the publish with another timestamp, drawing its sequences from the given counter.
     */
    public static PublishMessage copyWith(final PublishMessage publish, final long timestamp,
                                          final TimeCalculator sequenceCounter) {
        // from() copies every field, including the publish id and the sequence, so the copy keeps
        // the same unique id and the same sequence number. Only the timestamp and the counter that
        // later sequences come from are replaced.
        return new PublishBuilder().from(publish).withTimestamp(timestamp).withSequenceCounter(sequenceCounter).build();
    }

    /**
     * Fields keep their defaults until set: 0 or null for most, -1 for timeout and sequence, true
     * for persistent.
     */
    public static class PublishBuilder {
        /**
         * A value of 0 means no id was set, and build() then assigns one.
         */
        long messageId;
        int packetId;
        String clientId;
        /**
         * The message expiry interval; negative for a publish without one (MQTT 3, or a cast
         * Long.MAX_VALUE).
         */
        int timeout = -1;
        boolean missed;
        boolean dup;
        Qos qos;
        String topic;
        byte[] payload;
        Long payloadId;
        long timestamp;
        String responseTopic;
        String contentType;
        Headers headers;
        byte[] correlationId;
        EventPayload recordTags;
        ImmutableList<Integer> subscriptionIds;
        boolean persistent = true;
        long sequence = -1L;
        TimeCalculator sequenceCounter;

        /**
         * Takes every value of the given publish.
         */
        public PublishBuilder from(final PublishMessage publish) {
            messageId = publish.getMessageId();
            packetId = publish.getPacketId();
            clientId = publish.getClientId();
            timeout = publish.getTimeout();
            missed = publish.isMissed();
            dup = publish.isDup();
            qos = publish.getQos();
            topic = publish.getTopic();
            // payloadOrNull is read instead of getPayload, so copying a publish whose payload is
            // no longer held does not throw; the payload id is carried over instead.
            payload = publish.payloadOrNull();
            payloadId = publish.getPayloadId();
            timestamp = publish.getTimestamp();
            responseTopic = publish.getResponseTopic();
            contentType = publish.getContentType();
            headers = publish.getHeaders();
            correlationId = publish.getCorrelationId();
            recordTags = publish.getRecordTags();
            subscriptionIds = publish.getSubscriptionIds();
            persistent = publish.isPersistent();
            sequence = publish.getSequence();
            sequenceCounter = publish.getSequenceCounter();
            return this;
        }

        public PublishBuilder withPublishId(final long publishId) {
            return messageId(publishId);
        }

        /**
         * The int widens to long and packetId(long) casts it back, so the value comes through
         * unchanged.
         */
        public PublishBuilder withPacketId(final int packetId) {
            return packetId(packetId);
        }

        /**
         * The cluster id is stored in clientId and read back by getClusterId and getUniqueId.
         */
        public PublishBuilder withClusterId(final String clusterId) {
            return clientId(clusterId);
        }

        public PublishBuilder withMessageExpiryInterval(final long messageExpiryInterval) {
            // The cast keeps only the low 32 bits. For example, 3600 stays 3600, while
            // Long.MAX_VALUE becomes -1, which getMessageExpiryInterval reports as Long.MAX_VALUE
            // again.
            return timeout((int) messageExpiryInterval);
        }

        public PublishBuilder withRetain(final boolean retain) {
            // The retain flag is stored in the missed field, which isRetain, isRetained and
            // isMissed all return.
            return missed(retain);
        }

        public PublishBuilder withDuplicateDelivery(final boolean duplicateDelivery) {
            return dup(duplicateDelivery);
        }

        public PublishBuilder withQos(final Qos qos) {
            return qos(qos);
        }

        public PublishBuilder withTopic(final String topic) {
            return topic(topic);
        }

        public PublishBuilder withPayload(final byte[] payload) {
            return payload(payload);
        }

        public PublishBuilder withTimestamp(final long timestamp) {
            return timestamp(timestamp);
        }

        public PublishBuilder withResponseTopic(final String responseTopic) {
            return responseTopic(responseTopic);
        }

        public PublishBuilder withContentType(final String contentType) {
            return contentType(contentType);
        }

        public PublishBuilder withPayloadFormatIndicator(final Headers payloadFormatIndicator) {
            // The payload format indicator is stored as the headers value.
            return headers(payloadFormatIndicator);
        }

        public PublishBuilder withCorrelationData(final byte[] correlationData) {
            return correlationId(correlationData);
        }

        public PublishBuilder withUserProperties(final EventPayload userProperties) {
            // User properties are stored as recordTags.
            return recordTags(userProperties);
        }

        public PublishBuilder withSubscriptionIdentifiers(final ImmutableList<Integer> subscriptionIdentifiers) {
            return subscriptionIds(subscriptionIdentifiers);
        }

        /**
         * persistent, sequence and sequenceCounter have no short-named setter. These three values
         * are kept on this node only.
         */
        public PublishBuilder withPersistent(final boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public PublishBuilder withSequence(final long sequence) {
            this.sequence = sequence;
            return this;
        }

        public PublishBuilder withSequenceCounter(final TimeCalculator sequenceCounter) {
            this.sequenceCounter = sequenceCounter;
            return this;
        }

        public PublishBuilder messageId(final long messageId) {
            this.messageId = messageId;
            return this;
        }

        public PublishBuilder packetId(final long packetId) {
            // Keeps the low 32 bits of the long, so a value above Integer.MAX_VALUE comes out
            // wrapped.
            this.packetId = (int) packetId;
            return this;
        }

        public PublishBuilder clientId(final String clientId) {
            this.clientId = clientId;
            return this;
        }

        public PublishBuilder timeout(final int timeout) {
            this.timeout = timeout;
            return this;
        }

        public PublishBuilder missed(final boolean missed) {
            this.missed = missed;
            return this;
        }

        public PublishBuilder dup(final boolean dup) {
            this.dup = dup;
            return this;
        }

        public PublishBuilder qos(final Qos qos) {
            this.qos = qos;
            return this;
        }

        public PublishBuilder topic(final String topic) {
            this.topic = topic;
            return this;
        }

        public PublishBuilder payload(final byte[] payload) {
            this.payload = payload;
            return this;
        }

        public PublishBuilder timestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public PublishBuilder responseTopic(final String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public PublishBuilder contentType(final String contentType) {
            this.contentType = contentType;
            return this;
        }

        public PublishBuilder headers(final Headers headers) {
            this.headers = headers;
            return this;
        }

        public PublishBuilder correlationId(final byte[] correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public PublishBuilder recordTags(final EventPayload recordTags) {
            this.recordTags = recordTags;
            return this;
        }

        public PublishBuilder subscriptionIds(final ImmutableList<Integer> subscriptionIds) {
            this.subscriptionIds = subscriptionIds;
            return this;
        }

        /**
         * The builder is not reset after building. A second build() therefore sees the id the
         * first call assigned and produces a publish with the same id.
         */
        public PublishMessage build() {
            if (messageId == 0) {
                // The counter starts at the node's clock in milliseconds when the class loads. If
                // it starts at 1000, the first publish built without an id gets 1001, the next
                // 1002.
                messageId = PUBLISH_IDS.incrementAndGet();
            }
            // The constructor assigns the array references as they are, so the message and this
            // builder share the payload and correlation arrays. The result is always a plain
            // PublishMessage.
            return new PublishMessage(this);
        }
    }
}
