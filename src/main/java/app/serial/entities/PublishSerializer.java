/*
 * Turns a PublishMessage into a flat Kryo record and back: ids, client id, timeout, flags, QoS,
 * topic, length-prefixed payload, timestamp, response topic, content type, optional headers,
 * length-prefixed correlation id, class-tagged record tags and an optional subscription id list.
 * The reader consumes each field in write order and feeds them into a PublishFactory builder.
 */
package app.serial.entities;

import codec.GenericSerializer;
import events.EventPayload;
import publish.PublishMessage;
import publish.PublishFactory;
import mqtt.Qos;
import payload.PayloadMissingException;
import metadata.Headers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishSerializer extends Serializer {
    /**
     * Instance-level list serializer used by both writePublish and readPublish for the
     * subscription ids.
     */
    public final GenericSerializer listSerializer = new GenericSerializer();
    private static final Logger log = LoggerFactory.getLogger(PublishSerializer.class);

    public PublishSerializer() {
    }

    public void writePublish(Kryo kryo, Output output, PublishMessage message) {
        byte[] payload;
        try {
            payload = message.getPayload();
        } catch (PayloadMissingException e) {
            log.warn("Payload for publish on topic {} not found. Payload ID = {}.", message.getTopic(), message.getPayloadId());
            payload = new byte[0];
        }

        // No field names or tags are written, so the order from here must match readPublish
        // exactly; both sides, for example, put messageId before packetId as longs.
        output.writeLong(message.getMessageId());
        output.writeLong(message.getPacketId());
        output.writeString(message.getClientId());
        output.writeInt(message.getTimeout());
        output.writeBoolean(message.isMissed());
        output.writeBoolean(message.isDup());
        output.writeInt(message.getQos().getValue());
        output.writeString(message.getTopic());
        // The length prefix tells the reader how many raw bytes to take: a 5-byte payload writes 5
        // and then those 5 bytes.
        output.writeInt(payload.length);
        output.write(payload);
        output.writeLong(message.getTimestamp());
        output.writeString(message.getResponseTopic());
        output.writeString(message.getContentType());
        // Headers may be null; writeObjectOrNull adds a presence marker so the reader can return
        // null.
        kryo.writeObjectOrNull(output, message.getHeaders(), Headers.class);
        // a length of 0 stands for a missing correlation id
        if (message.getCorrelationId() == null) {
            output.writeInt(0);
        } else {
            output.writeInt(message.getCorrelationId().length);
            output.write(message.getCorrelationId());
        }

        kryo.writeClassAndObject(output, message.getRecordTags());
        kryo.writeObjectOrNull(output, message.getSubscriptionIds(), this.listSerializer);
    }

    public PublishMessage readPublish(Kryo kryo, Input input, Class<PublishMessage> type) {
        long messageId = input.readLong();
        long packetId = input.readLong();
        String clientId = input.readString();
        int timeout = input.readInt();
        boolean missed = input.readBoolean();
        boolean dup = input.readBoolean();
        int qosLevel = input.readInt();
        String topic = input.readString();
        byte[] payload = input.readBytes(input.readInt());
        long timestamp = input.readLong();
        String rspTopic = input.readString();
        String contentType = input.readString();
        Headers headers = kryo.readObjectOrNull(input, Headers.class);
        int correlationLength = input.readInt();
        byte[] correlationId;
        // A stored length of 0 covers both a null and an empty correlation id on write, and both
        // come back as null.
        if (correlationLength == 0) {
            correlationId = null;
        } else {
            correlationId = input.readBytes(correlationLength);
        }

        EventPayload recordTags = (EventPayload) kryo.readClassAndObject(input);
        ImmutableList subscriptionIds = kryo.readObjectOrNull(input, ImmutableList.class, this.listSerializer);
        // The QoS int is turned into a Qos only here, after all fields are read.
        return (new PublishFactory.PublishBuilder()).messageId(messageId).clientId(clientId).packetId(packetId).payload(payload).timestamp(timestamp).qos(Qos.fromValue(qosLevel)).dup(dup).missed(missed).topic(topic).timeout(timeout).recordTags(recordTags).correlationId(correlationId).responseTopic(rspTopic).headers(headers).contentType(contentType).subscriptionIds(subscriptionIds).build();
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readPublish(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writePublish(kryo, output, (PublishMessage) object);
    }
}
