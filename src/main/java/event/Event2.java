/*
 * Holds a PUBREL's packet id, reason code, reason string and user properties under the names
 * sender, type, topic and payload, so a queue entry can be kept without the packet object. The
 * packet constructor reads these four from a PubrelPacket, and fromMessages uses it on each PUBREL
 * in a queue list. Only the packet id can change afterwards, through the Backend setter.
 */
package event;

import backend.Backend;
import com.google.common.collect.ImmutableList;
import enums.Encoding;
import events.EventPayload;
import pubrel.PubrelPacket;

import java.util.Objects;

/**
 * A PUBREL as kept with a retained entry and as older nodes read it: packet id, reason code, reason
 * string and user properties.
 */
public class Event2 implements Event {

    /**
     * Not final because setPacketId reassigns it.
     */
    private int sender;
    private final Encoding type;
    private final String topic;
    private final EventPayload payload;

    public Event2(final int sender, final Encoding type, final String topic, final EventPayload payload) {
        this.sender = sender;
        this.type = type;
        this.topic = topic;
        this.payload = payload;
    }

    /**
     * The arguments keep this order: packet identifier to sender, reason code to type, reason
     * string to topic, user properties to payload.
     */
    public Event2(final PubrelPacket pubrel) {
        this(pubrel.getPacketIdentifier(), pubrel.getReasonCode(), pubrel.getReasonString(), pubrel.getUserProperties());
    }

    /**
     * The queue entries as older nodes read them: each PUBREL as an Event2, every other entry as it is.
     */
    public static ImmutableList<Backend> fromMessages(final ImmutableList<Backend> messages) {
        final ImmutableList.Builder<Backend> result = ImmutableList.builderWithExpectedSize(messages.size());
        for (final Backend message : messages) {
            // Every other entry is added as the same object, and the result keeps the input's
            // order and size.
            result.add(message instanceof PubrelPacket ? new Event2((PubrelPacket) message) : message);
        }
        return result.build();
    }

    @Override
    public int getPacketId() {
        return sender;
    }

    @Override
    public void setPacketId(final int packetId) {
        this.sender = packetId;
    }

    public int getSender() {
        return sender;
    }

    public Encoding getType() {
        return type;
    }

    public String getTopic() {
        return topic;
    }

    public EventPayload getPayload() {
        return payload;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Because this compares getClass, a subclass instance is never equal to an Event2, even
        // when all four fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Event2 that = (Event2) o;
        return sender == that.sender && type == that.type && Objects.equals(topic, that.topic)
                && Objects.equals(payload, that.payload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sender, type, topic, payload);
    }
}
