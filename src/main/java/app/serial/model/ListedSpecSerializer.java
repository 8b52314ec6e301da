/*
 * Encodes a Group as name, sealed flag, finished flag, a VectorClock and its entry list, and
 * rebuilds it in the same order. The entry list goes through this instance's own GenericSerializer
 * on both sides. The finished flag is not a constructor argument, so it is applied after
 * construction.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import app.clientqueue.Group;
import app.clientqueue.GroupEntry;
import codec.GenericSerializer;
import clock.VectorClock;

import annotations.NotNull;

public class ListedSpecSerializer extends Serializer<Group> {

    /**
     * There is one of these per serializer instance. Both writeSpec and readSpec use it, so the
     * list is stored without class information.
     */
    public final GenericSerializer listSerializer = new GenericSerializer();

    public void writeSpec(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final Group spec
    ) {
        output.writeString(spec.getName());
        output.writeBoolean(spec.isSealed());
        output.writeBoolean(spec.isFinished());
        kryo.writeObject(output, spec.getType());
        kryo.writeObject(output, spec.getEntries(), this.listSerializer);
    }

    @NotNull
    public Group readSpec(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<Group> clazz
    ) {
        final String name = input.readString();
        final boolean sealed = input.readBoolean();
        final boolean finished = input.readBoolean();
        // The value from getType is written and read as a VectorClock through Kryo's registered
        // serializer, so it must be non-null.
        final VectorClock type = kryo.readObject(input, VectorClock.class);
        final ImmutableList<GroupEntry> entries = kryo.readObject(input, ImmutableList.class, this.listSerializer);
        final var ret = new Group(name, sealed, type, entries);
        // Without this call, the rebuilt group would keep whatever finished state the constructor
        // gives it and lose the decoded flag.
        ret.setFinished(finished);
        return ret;
    }

    @Override
    @NotNull
    public Group read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<Group> clazz
    ) {
        return readSpec(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final Group value
    ) {
        writeSpec(kryo, output, value);
    }
}
