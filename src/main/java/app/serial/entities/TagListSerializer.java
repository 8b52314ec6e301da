/*
 * Represents an EventPayload on the wire solely by its list of event ids, written and read with
 * this instance's GenericSerializer and turned back into a payload through EventPayload.of.
 */
package app.serial.entities;

import codec.GenericSerializer;
import events.EventPayload;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

public class TagListSerializer extends Serializer {
    public final GenericSerializer listSerializer = new GenericSerializer();

    public TagListSerializer() {
    }

    public void writeTagList(Kryo kryo, Output output, EventPayload payload) {
        // writeObject does not accept null, so the id list must be present; no presence marker is
        // written and readTagList always expects a list to follow.
        kryo.writeObject(output, payload.getEventIds(), this.listSerializer);
    }

    public EventPayload readTagList(Kryo kryo, Input input, Class<EventPayload> type) {
        ImmutableList eventIds = kryo.readObject(input, ImmutableList.class, this.listSerializer);
        return EventPayload.of(eventIds);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readTagList(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeTagList(kryo, output, (EventPayload) object);
    }
}
