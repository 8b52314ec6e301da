/*
 * Encodes an HaProxyTlv as a fixed-width content length, the content bytes and a trailing type
 * byte, and reads them back in that order.
 */
package app.serial.bytes;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import proxy.HaProxyTlv;

public class ByteChunkSerializer extends Serializer<HaProxyTlv> {

    public void writeChunk(
        final Kryo kryo,
        final Output output,
        final HaProxyTlv chunk
    ) {
        // getContent must be non-null, because its length is taken before anything is written.
        output.writeInt(chunk.getContent().length);
        output.write(chunk.getContent());
        output.write(chunk.getTypeByte());
    }

    public HaProxyTlv readChunk(
        final Kryo kryo,
        final Input input,
        final Class<HaProxyTlv> clazz
    ) {
        final int size = input.readInt();
        // Java evaluates the arguments left to right, so the content bytes are consumed before the
        // type byte, matching the write order.
        return new HaProxyTlv(input.readBytes(size), input.readByte());
    }

    @Override
    public HaProxyTlv read(final Kryo kryo, final Input input, final Class<HaProxyTlv> clazz) {
        return readChunk(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final HaProxyTlv value) {
        writeChunk(kryo, output, value);
    }
}
