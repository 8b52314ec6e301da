/*
 * Writes a PubrecPacket as packet identifier, reason code value, reason string and class-tagged
 * user properties, and reads four items back in that order into a new PubrecPacket, mapping the
 * second int through Aggregate.fromValue.
 */
package app.serial.entities;

import events.EventPayload;
import enums.Aggregate;
import pubrec.PubrecPacket;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class StringColumnSerializer extends Serializer {
    public StringColumnSerializer() {
    }

    public void writeStringColumn(Kryo kryo, Output output, PubrecPacket columnRecord) {
        output.writeInt(columnRecord.getPacketIdentifier());
        output.writeInt(columnRecord.getReasonCode().getValue());
        output.writeString(columnRecord.getReasonString());
        kryo.writeClassAndObject(output, columnRecord.getUserProperties());
    }

    public PubrecPacket readStringColumn(Kryo kryo, Input input, Class<PubrecPacket> type) {
        int timeSeriesId = input.readInt();
        // This int is the value written from getReasonCode().getValue(); it is interpreted only
        // through Aggregate.fromValue.
        Aggregate aggregate = Aggregate.fromValue(input.readInt());
        String name = input.readString();
        // The class tag written by writeClassAndObject lets this value be read without naming a
        // type; the result is then cast to EventPayload.
        EventPayload tagList = (EventPayload) kryo.readClassAndObject(input);
        return new PubrecPacket(timeSeriesId, aggregate, name, tagList);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readStringColumn(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeStringColumn(kryo, output, (PubrecPacket) object);
    }
}
