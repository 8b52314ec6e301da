package publish;

import com.google.common.collect.ImmutableList;
import events.EventPayload;
import metadata.Headers;
import mqtt.Qos;

/**
 * Builds {@link PublishMessage}s.
 */
public final class PublishFactory {

    private PublishFactory() {
    }

    public static class PublishBuilder {
        long messageId;
        int packetId;
        String clientId;
        int timeout;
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

        public PublishBuilder messageId(final long messageId) {
            this.messageId = messageId;
            return this;
        }

        public PublishBuilder packetId(final long packetId) {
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

        public PublishMessage build() {
            return new PublishMessage(this);
        }
    }
}
