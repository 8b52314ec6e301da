/*
 * Encodes a FlagHolder as its single boolean flag and rebuilds a new holder from it, so each value
 * takes one byte on the wire. The Kryo overrides only forward to writeWrapper and readWrapper.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.FlagHolder;

import annotations.NotNull;

public class BooleanWrapperSerializer extends Serializer<FlagHolder> {

    public void writeWrapper(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final FlagHolder wrapper
    ) {
        output.writeBoolean(wrapper.getFlag());
    }

    @NotNull
    public FlagHolder readWrapper(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<FlagHolder> clazz
    ) {
        // No other data follows the flag, so the reader consumes exactly the one byte the writer
        // produced and leaves the rest of the input for the next object.
        final boolean flag = input.readBoolean();
        return new FlagHolder(flag);
    }

    @Override
    @NotNull
    public FlagHolder read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<FlagHolder> clazz
    ) {
        return readWrapper(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final FlagHolder value
    ) {
        writeWrapper(kryo, output, value);
    }
}
