/*
 * Stores an Option as its name, its optional text (absent is written as null), and its visible and
 * no-cache flags. Reading builds a MutableOption from just those four values, so fields that are
 * never written come back as null.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import options.MutableOption;
import options.Option;

public class OptionSerializer extends Serializer
{
    public void writeOption(Kryo kryo, Output output, Option tuple)
    {
        output.writeString(tuple.getName());
        // orNull turns an absent Guava Optional into null, which writeString can encode, so
        // readOption gets null back for it.
        output.writeString(tuple.getText().orNull());
        output.writeBoolean(tuple.isVisible());
        output.writeBoolean(tuple.isNoCache());
    }

    public Option readOption(Kryo kryo, Input input, Class<Option> aClass)
    {
        final String name = input.readString();
        final String text = input.readString();
        final boolean visible = input.readBoolean();
        final boolean noCache = input.readBoolean();
        // Only name, text and visible go through the constructor; every other argument is null.
        MutableOption option = new MutableOption(name,text,null,null,visible, null,null,null);
        // The no-cache flag has no constructor argument, so it is set after the option is built.
        option.setNoCache(noCache);
        return option;
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass)
    {
        return readOption(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object)
    {
        writeOption(kryo, output, (Option) object);
    }
}
