/*
 * Encodes a PrimaryKey as its internal flag followed by its key string, and rebuilds it from those
 * two values in the same order. The overrides delegate to writeFlagged and readFlagged, which must
 * stay symmetric.
 */
package app.serial.base;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.keyindex.PrimaryKey;

public class FlaggedNameSerializer extends Serializer<PrimaryKey> {

    public void writeFlagged(
        final Kryo kryo,
        final Output output,
        final PrimaryKey name
    ) {
        output.writeBoolean(name.getInternal());
        output.writeString(name.getKey());
    }

    public PrimaryKey readFlagged(
        final Kryo kryo,
        final Input input,
        final Class<PrimaryKey> clazz
    ) {
        // Fields are read in write order. The flag comes first because it was written first, and
        // swapping the two reads would misparse the string.
        final boolean internal = input.readBoolean();
        final String key = input.readString();
        return new PrimaryKey(internal, key);
    }

    @Override
    public PrimaryKey read(final Kryo kryo, final Input input, final Class<PrimaryKey> clazz) {
        return readFlagged(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final PrimaryKey value) {
        writeFlagged(kryo, output, value);
    }
}
