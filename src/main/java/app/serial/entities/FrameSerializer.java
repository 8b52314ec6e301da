/*
 * Writes a RetainedMessage as a fixed sequence of fields and reads it back in that exact order:
 * QoS as an int, length-prefixed payload, timestamp, client id, topic, nullable headers,
 * length-prefixed correlation id and class-tagged tags. The reader passes null for the
 * constructor's third argument, which the writer never stores.
 */
package app.serial.entities;

import events.EventPayload;
import retained.RetainedMessage;
import mqtt.Qos;
import metadata.Headers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class FrameSerializer extends Serializer {
    public FrameSerializer() {
    }

    public void writeFrame(Kryo kryo, Output output, RetainedMessage frame) {
        output.writeInt(frame.getQos().getValue());
        // The payload length is a plain int before the raw bytes; readFrame reads this count first
        // and then takes exactly that many bytes.
        output.writeInt(frame.getPayload().length);
        output.write(frame.getPayload());
        output.writeLong(frame.getTimestamp());
        output.writeString(frame.getClientId());
        output.writeString(frame.getTopic());
        kryo.writeObjectOrNull(output, frame.getHeaders(), Headers.class);
        // a length of 0 stands for a missing correlation id
        if (frame.getCorrelationId() == null) {
            output.writeInt(0);
        } else {
            output.writeInt(frame.getCorrelationId().length);
            output.write(frame.getCorrelationId());
        }

        // writeClassAndObject records the tags' concrete class, so readFrame restores them without
        // naming a type; a null tags value is also encoded and reads back as null.
        kryo.writeClassAndObject(output, frame.getTags());
    }

    public RetainedMessage readFrame(Kryo kryo, Input input, Class<RetainedMessage> type) {
        Qos qos = Qos.fromValue(input.readInt());
        byte[] payload = input.readBytes(input.readInt());
        long timestamp = input.readLong();
        String clientId = input.readString();
        String topic = input.readString();
        Headers headers = kryo.readObjectOrNull(input, Headers.class);
        int correlationLen = input.readInt();
        byte[] correlationId;
        // An empty but non-null correlation id also writes a length of 0, so it comes back as null
        // rather than as an empty array.
        if (correlationLen == 0) {
            correlationId = null;
        } else {
            correlationId = input.readBytes(correlationLen);
        }

        EventPayload tags = (EventPayload) kryo.readClassAndObject(input);
        return new RetainedMessage(payload, qos, null, timestamp, tags, clientId, topic, correlationId, headers);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readFrame(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeFrame(kryo, output, (RetainedMessage) object);
    }
}
