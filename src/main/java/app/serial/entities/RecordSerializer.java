/*
 * Encodes an Extra record as topic, retain flag, QoS value, client id, delay, length-prefixed
 * payload, timestamp, response topic, content type, optional headers, length-prefixed correlation
 * data and class-tagged event payload, then decodes that sequence into a new Extra through its
 * RecordBuilder. Nothing in the stream labels a field, so writeRecord and readRecord must list
 * fields in the same order and with the same types.
 */
package app.serial.entities;

import extras.Extra;
import metadata.Headers;
import mqtt.Qos;
import events.EventPayload;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSerializer extends Serializer {
    private static final Logger log = LoggerFactory.getLogger(RecordSerializer.class);

    public RecordSerializer() {
    }

    public void writeRecord(Kryo kryo, Output output, Extra record) {
        output.writeString(record.getTopic());
        output.writeBoolean(record.isRetain());
        output.writeInt(record.getQos().getValue());
        output.writeString(record.getClientId());
        output.writeLong(record.getDelay());
        // The payload must be non-null, because its length is written before its bytes.
        byte[] payload = record.getPayload();
        output.writeInt(payload.length);
        output.write(payload);
        output.writeLong(record.getTimestamp());
        output.writeString(record.getResponseTopic());
        output.writeString(record.getContentType());
        kryo.writeObjectOrNull(output, record.getHeaders(), Headers.class);
        // a length of 0 stands for missing correlation data
        if (record.getCorrelationData() == null) {
            output.writeInt(0);
        } else {
            output.writeInt(record.getCorrelationData().length);
            output.write(record.getCorrelationData());
        }

        kryo.writeClassAndObject(output, record.getEventPayload());
    }

    public Extra readRecord(Kryo kryo, Input input, Class<Extra> type) {
        String topic = input.readString();
        boolean retain = input.readBoolean();
        int qosValue = input.readInt();
        String clientId = input.readString();
        // The delay is a long on both sides; reading it with any other width would shift every
        // later field.
        long delay = input.readLong();
        byte[] payload = input.readBytes(input.readInt());
        long timestamp = input.readLong();
        String responseTopic = input.readString();
        String contentType = input.readString();
        Headers headers = kryo.readObjectOrNull(input, Headers.class);
        int correlationLength = input.readInt();
        byte[] correlationData;
        // Zero means no correlation data, so an empty array written by writeRecord also comes back
        // as null.
        if (correlationLength == 0) {
            correlationData = null;
        } else {
            correlationData = input.readBytes(correlationLength);
        }

        // The event payload was written with its class, so it is restored as that class and cast
        // to EventPayload; a written null reads back as null.
        EventPayload eventPayload = (EventPayload) kryo.readClassAndObject(input);
        return (new Extra.RecordBuilder()).topic(topic).payload(payload).timestamp(timestamp).qos(Qos.fromValue(qosValue)).retain(retain).clientId(clientId).eventPayload(eventPayload).correlationData(correlationData).responseTopic(responseTopic).headers(headers).contentType(contentType).delay(delay).build();
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readRecord(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeRecord(kryo, output, (Extra) object);
    }
}
