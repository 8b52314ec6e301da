/*
 * Kryo serializer for TopicFilter that writes the topic and the share name as two strings.
 */
package app.serial.models;

import annotations.NotNull;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import filter.TopicFilter;

public class ValueStringPairSerializer extends Serializer<TopicFilter> {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TopicFilter record) {
        output.writeString(record.getTopic());
        output.writeString(record.getShareName());
    }

    @Override
    public @NotNull TopicFilter read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TopicFilter> type) {
        // Java evaluates arguments left to right, so the first string read is the topic and the
        // second is the share name, matching the order in write.
        return new TopicFilter(input.readString(), input.readString());
    }
}
