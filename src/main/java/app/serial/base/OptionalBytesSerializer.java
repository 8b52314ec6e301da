/*
 * Encodes a Payload as its compressed flag, then a length and the raw bytes, and rebuilds it from
 * those. The length value keeps a null byte array distinct from an empty one, and the reader
 * decides between them before reading any bytes.
 */
package app.serial.base;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.keyindex.Payload;

public class OptionalBytesSerializer extends Serializer<Payload> {
    public void writeOptionalBytes(
        final Kryo kryo,
        final Output output,
        final Payload payload
    ) {
        output.writeBoolean(payload.isCompressed());
        final byte[] bytes = payload.getBytes();
        if (bytes != null) {
            // The length uses Kryo's variable-length encoding, so small sizes take a single byte.
            output.writeInt(bytes.length, true);
            output.write(bytes);
        } else {
            // -1 stands for a null array
            output.writeInt(-1, true);
        }
    }

    public Payload readOptionalBytes(
        final Kryo kryo,
        final Input input,
        final Class<Payload> clazz
    ) {
        final boolean compressed = input.readBoolean();
        final int size = input.readInt(true);
        byte[] bytes = null;
        // Only a non-negative size reads bytes. The -1 marker yields null, and a size of 0 yields
        // an empty array.
        if (size > -1) {
            bytes = input.readBytes(size);
        }
        return new Payload(bytes, compressed);
    }

    @Override
    public Payload read(final Kryo kryo, final Input input, final Class<Payload> clazz) {
        return readOptionalBytes(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Payload value) {
        writeOptionalBytes(kryo, output, value);
    }
}
