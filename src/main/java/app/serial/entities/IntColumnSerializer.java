/*
 * Serializes a PubAck as packet identifier, reason code value and reason string, then the user
 * properties with their class. Reading takes the same four items in that order and passes them to
 * the PubAck constructor, converting the second int through DataType.fromValue.
 */
package app.serial.entities;

import events.EventPayload;
import codes.DataType;
import app.ack.PubAck;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class IntColumnSerializer extends Serializer {
    public IntColumnSerializer() {
    }

    public void writeIntColumn(Kryo kryo, Output output, PubAck columnRecord) {
        output.writeInt(columnRecord.getPacketIdentifier());
        output.writeInt(columnRecord.getReasonCode().getValue());
        output.writeString(columnRecord.getReasonString());
        // The properties go last with a class tag, and readIntColumn casts whatever comes back to
        // EventPayload, so a value of any other type fails that cast.
        kryo.writeClassAndObject(output, columnRecord.getUserProperties());
    }

    public PubAck readIntColumn(Kryo kryo, Input input, Class<PubAck> type) {
        int timeSeriesId = input.readInt();
        DataType dataType = DataType.fromValue(input.readInt());
        String name = input.readString();
        EventPayload tagList = (EventPayload) kryo.readClassAndObject(input);
        return new PubAck(timeSeriesId, dataType, name, tagList);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readIntColumn(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeIntColumn(kryo, output, (PubAck) object);
    }
}
