package event;

import backend.Backend;
import enums.Encoding;
import events.EventPayload;
import pubrel.PubrelPacket;

import java.util.Objects;

/**
 * A PUBREL as kept with a retained entry: packet id, reason code, reason string and user properties.
 */
public class Event2 implements Backend {

    private final int sender;
    private final Encoding type;
    private final String topic;
    private final EventPayload payload;

    public Event2(final int sender, final Encoding type, final String topic, final EventPayload payload) {
        this.sender = sender;
        this.type = type;
        this.topic = topic;
        this.payload = payload;
    }

    public Event2(final PubrelPacket pubrel) {
        this(pubrel.getPacketIdentifier(), pubrel.getReasonCode(), pubrel.getReasonString(), pubrel.getUserProperties());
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
