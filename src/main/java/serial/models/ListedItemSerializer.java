/*
 * Kryo serializer for SubscriptionGroup. It writes the group id, shared flag, processed flag,
 * VectorClock policy and member list in a fixed order, and readListedItem must read them in that
 * same order. The member list is written and read through the GenericSerializer field. The
 * processed flag is applied with setProcessed after the constructor builds the group.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import annotations.NotNull;
import app.subscription.model.SubscriptionGroup;
import codec.GenericSerializer;
import clock.VectorClock;

public class ListedItemSerializer extends Serializer {
    /**
     * The same instance serves both directions for the member list, so both sides use one
     * encoding.
     */
    public final GenericSerializer elementSerializer = new GenericSerializer();

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeListedItem(kryo, output, (SubscriptionGroup) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readListedItem(kryo, input, aClass);
    }

    public void writeListedItem(@NotNull Kryo kryo, @NotNull Output output, @NotNull SubscriptionGroup listedItem) {
        output.writeString(listedItem.getGroupId());
        output.writeBoolean(listedItem.isShared());
        output.writeBoolean(listedItem.isProcessed());
        // No class tag is written for the policy, so the reader must ask for VectorClock.class
        // explicitly.
        kryo.writeObject(output, listedItem.getPolicy());
        kryo.writeObject(output, listedItem.getMembers(), elementSerializer);
    }

    @NotNull
    public SubscriptionGroup readListedItem(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SubscriptionGroup> typeClass) {
        String groupId = input.readString();
        boolean shared = input.readBoolean();
        // The processed flag is read before the policy because writeListedItem wrote it there,
        // even though it is applied only after construction.
        boolean processed = input.readBoolean();
        VectorClock policy = kryo.readObject(input, VectorClock.class);
        ImmutableList members = kryo.readObject(input, ImmutableList.class, elementSerializer);

        SubscriptionGroup listedItem = new SubscriptionGroup(groupId, shared, policy, members);
        listedItem.setProcessed(processed);

        return listedItem;
    }
}
