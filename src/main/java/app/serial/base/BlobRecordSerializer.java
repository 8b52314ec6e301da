/*
 * Encodes a Record as its version, its name and its data array, and decodes the same fields back
 * in the same order. The Kryo overrides only delegate to writeBlob and readBlob, so those two
 * methods hold the whole wire format and must change together.
 */
package app.serial.base;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.keyindex.Record;

public class BlobRecordSerializer extends Serializer<Record> {

    public void writeBlob(
        final Kryo kryo,
        final Output output,
        final Record record
    ) {
        output.writeLong(record.getVersion());
        output.writeString(record.getName());
        final byte[] bytes = record.getData();
        // the length is written plus one, so zero stands for a null array
        if (bytes == null) {
            output.writeInt(0);
            return;
        }
        // For example, a 3-byte array is written as 4 followed by the three bytes.
        output.writeInt(bytes.length + 1);
        output.write(bytes);
    }

    public Record readBlob(
        final Kryo kryo,
        final Input input,
        final Class<Record> clazz
    ) {
        final long version = input.readLong();
        final String name = input.readString();
        final int size = input.readInt();
        if (size == 0) {
            return new Record(name, null, version);
        }
        // This undoes the offset: a stored 4 reads back 3 bytes, and a stored 1 yields an empty
        // array rather than null.
        final byte[] bytes = input.readBytes(size - 1);
        return new Record(name, bytes, version);
    }

    @Override
    public Record read(final Kryo kryo, final Input input, final Class<Record> clazz) {
        return readBlob(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Record value) {
        writeBlob(kryo, output, value);
    }
}
