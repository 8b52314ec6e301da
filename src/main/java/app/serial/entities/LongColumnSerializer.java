/*
 * Writes a LongColumn as packet identifier, reason code value, reason string and class-tagged user
 * properties, and reads four items back in that order to build a new LongColumn, turning the
 * second int into a SortOrder through fromValue.
 */
package app.serial.entities;

import events.EventPayload;
import enums.SortOrder;
import column.LongColumn;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LongColumnSerializer extends Serializer {
    public LongColumnSerializer() {
    }

    public void writeLongColumn(Kryo kryo, Output output, LongColumn columnRecord) {
        output.writeInt(columnRecord.getPacketIdentifier());
        output.writeInt(columnRecord.getReasonCode().getValue());
        output.writeString(columnRecord.getReasonString());
        kryo.writeClassAndObject(output, columnRecord.getUserProperties());
    }

    public LongColumn readLongColumn(Kryo kryo, Input input, Class<LongColumn> type) {
        int timeSeriesId = input.readInt();
        // The second int is whatever getReasonCode().getValue() produced on write; it is mapped
        // back only through SortOrder.fromValue.
        SortOrder sortOrder = SortOrder.fromValue(input.readInt());
        String name = input.readString();
        // Restored using the class written alongside it, then cast to EventPayload; a null written
        // here comes back as null.
        EventPayload tagList = (EventPayload) kryo.readClassAndObject(input);
        return new LongColumn(timeSeriesId, sortOrder, name, tagList);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readLongColumn(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeLongColumn(kryo, output, (LongColumn) object);
    }
}
