/*
 * Kryo serializer for NullableIntegerItem. write puts the topic, packet id, QoS, content type and
 * correlation data in sequence, followed by the user-properties value as a nullable Integer. read
 * consumes them in exactly that order.
 */
package app.intern;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import model.NullableIntegerItem;

public class NullableIntegerItemSerializer extends Serializer<NullableIntegerItem> {
    @Override
    public void write(final Kryo kryo, final Output output, final NullableIntegerItem filteredListItem) {
        output.writeString(filteredListItem.getTopic());
        output.writeInt(filteredListItem.getPacketId());
        output.writeInt(filteredListItem.getQos());
        output.writeString(filteredListItem.getContentType());
        output.writeString(filteredListItem.getCorrelationData());
        // writeObjectOrNull lets a null user-properties value be written and then read back as
        // null.
        kryo.writeObjectOrNull(output, filteredListItem.getUserProperties(), Integer.class);
    }

    @Override
    public NullableIntegerItem read(final Kryo kryo, final Input input, final Class<NullableIntegerItem> type) {
        final var topic = input.readString();
        final var packetId = input.readInt();
        // The int QoS is cast down to a byte, so 2 stays 2 while 300 would wrap to 44.
        final var qos = (byte) input.readInt();
        final var contentType = input.readString();
        final var correlationData = input.readString();
        final var userProperties = kryo.readObjectOrNull(input, Integer.class);
        return new NullableIntegerItem(topic, packetId, qos, contentType, userProperties, correlationData);
    }
}
