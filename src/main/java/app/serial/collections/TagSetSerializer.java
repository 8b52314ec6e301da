/*
 * Round-trips a PacketIdSet through Kryo by writing only its packet ids as a set and wrapping the
 * decoded ImmutableSet in a new PacketIdSet; the typed helpers do the work and the overrides
 * forward to them.
 */
package app.serial.collections;

import annotations.NotNull;
import codec.SetSerializer;
import types.SetType;
import flowcontrol.PacketIdSet;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

public class TagSetSerializer extends Serializer {
    private static final SetSerializer itemSerializer = new SetSerializer();

    public TagSetSerializer() {
    }

    public void writeTagSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull PacketIdSet set) {
        // The shared static SetSerializer is passed explicitly here and on read, so the set is
        // encoded the same way in both directions and no class tag is written.
        kryo.writeObject(output, set.getPacketIds(), itemSerializer);
    }

    @NotNull
    public PacketIdSet readTagSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<PacketIdSet> type) {
        ImmutableSet value = kryo.readObject(input, SetType.getSetClass(), itemSerializer);
        return new PacketIdSet(value);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return this.readTagSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        this.writeTagSet(kryo, output, (PacketIdSet) object);
    }
}
