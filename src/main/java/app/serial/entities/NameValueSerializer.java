/*
 * Stores a NameValue as two strings, name then value, and reads them in the same order to build a
 * new NameValue; Kryo's writeString accepts null, so either field may be absent and then comes
 * back as null.
 */
package app.serial.entities;

import events.NameValue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class NameValueSerializer extends Serializer {
    public NameValueSerializer() {
    }

    public void writeNameValue(Kryo kryo, Output output, NameValue value) {
        output.writeString(value.getName());
        output.writeString(value.getValue());
    }

    public NameValue readNameValue(Kryo kryo, Input input, Class<NameValue> type) {
        String name = input.readString();
        String value = input.readString();
        return new NameValue(name, value);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readNameValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeNameValue(kryo, output, (NameValue) object);
    }
}
