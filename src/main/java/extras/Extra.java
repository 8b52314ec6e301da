/*
 * Holds the values of a message that is published later. They are set field by field on a
 * RecordBuilder and fixed by build. Equality compares every field, the byte arrays by content. The
 * hash uses only topic, client id, timestamp and qos; it still agrees with equals, because equal
 * objects share those four.
 */
package extras;

import events.EventPayload;
import metadata.Headers;
import mqtt.Qos;

import java.util.Arrays;
import java.util.Objects;

/**
 * A message to publish later, such as a will: topic, retain flag, qos, client id, delay, payload,
 * timestamp and the MQTT 5 publish properties. Built with {@link RecordBuilder}.
 */
public class Extra {

    /**
     * Each field here has a matching builder field. A new one must be added to the builder, the
     * constructor and equals.
     */
    private final String topic;
    private final boolean retain;
    private final Qos qos;
    private final String clientId;
    private final long delay;
    private final byte[] payload;
    private final long timestamp;
    private final String responseTopic;
    private final String contentType;
    private final Headers headers;
    private final byte[] correlationData;
    private final EventPayload eventPayload;

    /**
     * Copies every builder field, so later setter calls on the same builder do not change an Extra
     * already built. The arrays and headers are the same objects the builder held.
     */
    private Extra(final RecordBuilder b) {
        this.topic = b.topic;
        this.retain = b.retain;
        this.qos = b.qos;
        this.clientId = b.clientId;
        this.delay = b.delay;
        this.payload = b.payload;
        this.timestamp = b.timestamp;
        this.responseTopic = b.responseTopic;
        this.contentType = b.contentType;
        this.headers = b.headers;
        this.correlationData = b.correlationData;
        this.eventPayload = b.eventPayload;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isRetain() {
        return retain;
    }

    public Qos getQos() {
        return qos;
    }

    public String getClientId() {
        return clientId;
    }

    public long getDelay() {
        return delay;
    }

    public byte[] getPayload() {
        return payload;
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

    public byte[] getCorrelationData() {
        return correlationData;
    }

    public EventPayload getEventPayload() {
        return eventPayload;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Extra.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Extra that = (Extra) o;
        // Arrays.equals treats two null arrays as equal and compares non-null ones element by
        // element.
        return Objects.equals(topic, that.topic)
                && retain == that.retain
                && qos == that.qos
                && Objects.equals(clientId, that.clientId)
                && delay == that.delay
                && Arrays.equals(payload, that.payload)
                && timestamp == that.timestamp
                && Objects.equals(responseTopic, that.responseTopic)
                && Objects.equals(contentType, that.contentType)
                && headers == that.headers
                && Arrays.equals(correlationData, that.correlationData)
                && Objects.equals(eventPayload, that.eventPayload);
    }

    @Override
    public int hashCode() {
        // Example: two Extras with topic t, client c, timestamp 5 and qos q but different payloads
        // share this hash and are still unequal.
        return Objects.hash(topic, clientId, timestamp, qos);
    }

    /**
     * Every field stays at its default (null, false or 0) until its setter is called. Setters
     * return the builder so calls chain. build may be called more than once, each time giving a
     * new Extra.
     */
    public static class RecordBuilder {
        private String topic;
        private boolean retain;
        private Qos qos;
        private String clientId;
        private long delay;
        private byte[] payload;
        private long timestamp;
        private String responseTopic;
        private String contentType;
        private Headers headers;
        private byte[] correlationData;
        private EventPayload eventPayload;

        public RecordBuilder topic(final String topic) {
            this.topic = topic;
            return this;
        }

        public RecordBuilder retain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        public RecordBuilder qos(final Qos qos) {
            this.qos = qos;
            return this;
        }

        public RecordBuilder clientId(final String clientId) {
            this.clientId = clientId;
            return this;
        }

        public RecordBuilder delay(final long delay) {
            this.delay = delay;
            return this;
        }

        public RecordBuilder payload(final byte[] payload) {
            this.payload = payload;
            return this;
        }

        public RecordBuilder timestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public RecordBuilder responseTopic(final String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public RecordBuilder contentType(final String contentType) {
            this.contentType = contentType;
            return this;
        }

        public RecordBuilder headers(final Headers headers) {
            this.headers = headers;
            return this;
        }

        public RecordBuilder correlationData(final byte[] correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        public RecordBuilder eventPayload(final EventPayload eventPayload) {
            this.eventPayload = eventPayload;
            return this;
        }

        /**
         * No field is checked here, so an unset topic or qos reaches the Extra as null.
         */
        public Extra build() {
            return new Extra(this);
        }
    }
}
