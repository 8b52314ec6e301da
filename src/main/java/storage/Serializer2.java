/*
 * serialize and deserialize must stay in step byte for byte: an 8-byte timestamp, a 4-byte count,
 * then per entry a 2-byte length, the modified-UTF-8 node id and an 8-byte counter. For example,
 * one entry "n1" with counter 3 takes 8 + 4 + 2 + 2 + 8 = 24 bytes.
 */
package storage;

import clock.VectorClock;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a vector clock to bytes and back (timestamp, entry count, then node id and counter per
 * entry), for the per-key clocks the replicated stores keep.
 */
@LazySingleton
public class Serializer2 {

    public byte[] serialize(final VectorClock clock) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(clock.getTimestamp());
            out.writeInt(clock.getEntries().size());
            for (final Map.Entry<String, Long> entry : clock.getEntries().entrySet()) {
                // writeUTF throws for a node id whose encoding exceeds 65535 bytes, and that
                // surfaces here as UncheckedIOException.
                out.writeUTF(entry.getKey());
                out.writeLong(entry.getValue());
            }
            out.flush();
            return bytes.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public VectorClock deserialize(final byte[] data) {
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Truncated input ends in EOFException, which is rethrown unchecked. A negative count
            // reads no entries.
            final long timestamp = in.readLong();
            final int size = in.readInt();
            final Map<String, Long> entries = new HashMap<>();
            for (int i = 0; i < size; i++) {
                // Entries land in a HashMap, so their written order is not kept, and a repeated
                // node id keeps its last counter.
                entries.put(in.readUTF(), in.readLong());
            }
            return new VectorClock(entries, timestamp);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
