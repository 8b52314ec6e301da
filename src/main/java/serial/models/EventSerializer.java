/*
 * Kryo serializer for Event2 that writes four fields in a fixed order: sender id, encoding code,
 * topic and payload. readEvent must read them in that same order, so a change to either method
 * needs the matching change in the other.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import enums.Encoding;
import event.Event2;
import events.EventPayload;

public class EventSerializer extends Serializer {
    @Override
    public void write(Kryo kryo, Output output, Object object) {
        writeEvent(kryo, output, (Event2) object);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readEvent(kryo, input, type);
    }

    public void writeEvent(Kryo kryo, Output output, Event2 event) {
        output.writeInt(event.getSender());
        // The enum is stored as its int value, and readEvent turns it back with
        // Encoding.fromValue.
        output.writeInt(event.getType().getValue());
        output.writeString(event.getTopic());
        // The payload is written with its class tag, so the concrete EventPayload subtype comes
        // back without the reader naming it.
        kryo.writeClassAndObject(output, event.getPayload());
    }

    public Event2 readEvent(Kryo kryo, Input input, Class<Event2> typeClass) {
        int sender = input.readInt();
        Encoding type = Encoding.fromValue(input.readInt());
        String topic = input.readString();
        EventPayload payload = (EventPayload) kryo.readClassAndObject(input);
        return new Event2(sender, type, topic, payload);
    }
}
