/*
 * Kryo serializer for PublishItem. write puts five scalar fields in a fixed order, then the
 * subscription identifier collection with its class tag. read takes them back in that same order.
 */
package app.intern;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import routing.PublishItem;

import java.util.ArrayList;

public class FilteredListItemSerializer extends Serializer<PublishItem> {
    @Override
    public void write(final Kryo kryo, final Output output, final PublishItem filteredListItem) {
        output.writeString(filteredListItem.getClientId());
        output.writeInt(filteredListItem.getPacketId());
        output.writeInt(filteredListItem.getQos());
        output.writeString(filteredListItem.getContentType());
        output.writeString(filteredListItem.getCorrelationData());
        kryo.writeClassAndObject(output, filteredListItem.getSubscriptionIdentifiers());
    }

    @Override
    public PublishItem read(final Kryo kryo, final Input input, final Class<PublishItem> type) {
        final var topic = input.readString();
        final var packetId = input.readInt();
        // QoS travels as a full int but is narrowed to a byte here, so only values in the byte
        // range come back unchanged.
        final var qos = (byte) input.readInt();
        final var contentType = input.readString();
        final var correlationData = input.readString();
        final var userProperties = (ArrayList<Integer>) kryo.readClassAndObject(input);
        // Negative identifiers are dropped and nulls are kept, so [3, -1, null] becomes [3, null].
        // The cast above requires the stored collection to decode as an ArrayList.
        userProperties.removeIf(item -> item != null && item < 0);
        return new PublishItem(topic, packetId, qos, contentType, userProperties, correlationData);
    }
}
