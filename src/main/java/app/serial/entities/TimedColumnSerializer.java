/*
 * Serializes a PubrelPacket as packet identifier, reason code value, reason string, class-tagged
 * user properties and then optional start and end values; the reader builds the packet from the
 * first four items and applies start and end through setters afterwards.
 */
package app.serial.entities;

import events.EventPayload;
import enums.Encoding;
import pubrel.PubrelPacket;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TimedColumnSerializer extends Serializer {
    public TimedColumnSerializer() {
    }

    public void writeTimedColumn(Kryo kryo, Output output, PubrelPacket columnRecord) {
        output.writeInt(columnRecord.getPacketIdentifier());
        output.writeInt(columnRecord.getReasonCode().getValue());
        output.writeString(columnRecord.getReasonString());
        kryo.writeClassAndObject(output, columnRecord.getUserProperties());
        // Start and end are boxed Long values that may be null; writeObjectOrNull records a
        // marker, so setStart and setEnd can receive null on read.
        kryo.writeObjectOrNull(output, columnRecord.getStart(), Long.class);
        kryo.writeObjectOrNull(output, columnRecord.getEnd(), Long.class);
    }

    public PubrelPacket readTimedColumn(Kryo kryo, Input input, Class<PubrelPacket> type) {
        int timeSeriesId = input.readInt();
        Encoding encoding = Encoding.fromValue(input.readInt());
        String name = input.readString();
        EventPayload tagList = (EventPayload) kryo.readClassAndObject(input);
        PubrelPacket columnRecord = new PubrelPacket(timeSeriesId, encoding, name, tagList);
        // Start must be read before end to match the write order, since both are plain nullable
        // Longs with nothing in the stream to tell them apart.
        columnRecord.setStart(kryo.readObjectOrNull(input, Long.class));
        columnRecord.setEnd(kryo.readObjectOrNull(input, Long.class));
        return columnRecord;
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readTimedColumn(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeTimedColumn(kryo, output, (PubrelPacket) object);
    }
}
