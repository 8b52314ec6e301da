/*
 * Encodes a GroupEntry as its backend object, a tag string and a cached flag, and rebuilds the
 * entry in the same order. The backend is written with its class so any Backend implementation can
 * be recreated on read.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.clientqueue.GroupEntry;
import backend.Backend;

import annotations.NotNull;

public class TaggedValueSerializer extends Serializer<GroupEntry> {

    public void writeTagged(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final GroupEntry value
    ) {
        kryo.writeClassAndObject(output, value.getBackend());
        output.writeString(value.getTag());
        output.writeBoolean(value.isCached());
    }

    @NotNull
    public GroupEntry readTagged(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<GroupEntry> clazz
    ) {
        // readClassAndObject returns null when a null backend was written, because
        // writeClassAndObject records null. A class that is not a Backend fails the cast.
        final Backend backend = (Backend) kryo.readClassAndObject(input);
        final String tag = input.readString();
        // The cached flag is the last byte of the entry, so the next object in the stream starts
        // right after it.
        final boolean cached = input.readBoolean();
        return new GroupEntry(backend, tag, cached);
    }

    @Override
    @NotNull
    public GroupEntry read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<GroupEntry> clazz
    ) {
        return readTagged(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final GroupEntry value
    ) {
        writeTagged(kryo, output, value);
    }
}
