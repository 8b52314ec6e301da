/*
 * Writes a ScopedKey as a long from getSize, an int from the state's value and a string from
 * getNodeId, then reads the same three items in that order to build a new ScopedKey.
 */
package app.serial.lookup;

import annotations.NotNull;
import app.backup2.DataExport;
import backup.messages.ScopedKey;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ScopedKeySerializer extends Serializer {
    public ScopedKeySerializer() {
    }

    public void writeKey(@NotNull Kryo kryo, @NotNull Output output, @NotNull ScopedKey key) {
        output.writeLong(key.getSize());
        output.writeInt(key.getState().getValue());
        output.writeString(key.getNodeId());
    }

    @NotNull
    public ScopedKey readKey(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ScopedKey> type) {
        long objectId = input.readLong();
        // The int is mapped through DataExport.fromValue, and the constructor takes the converted
        // value first, then the long, then the string, an order that differs from the stream
        // order.
        DataExport dataExport = DataExport.fromValue(input.readInt());
        String namespace = input.readString();
        return new ScopedKey(dataExport, objectId, namespace);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return this.readKey(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        this.writeKey(kryo, output, (ScopedKey) object);
    }
}
