/*
 * Encodes a ClusterState as its integer id and decodes it through ClusterState.fromId. The stream
 * carries just that one int, so the ids must mean the same thing on both the writing side and the
 * reading side.
 */
package app.serialization2;

import app.kind.ClusterState;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TypeIdSerializer extends Serializer
{
    public void writeId(Kryo kryo, Output output, ClusterState typeId)
    {
        output.writeInt(typeId.getId());
    }

    public ClusterState readId(Kryo kryo, Input input, Class<ClusterState> aClass)
    {
        final int key = input.readInt();
        // Which ClusterState an unknown id turns into is decided by fromId, not here.
        return ClusterState.fromId(key);
    }


    @Override
    public Object read(Kryo kryo, Input input, Class aClass)
    {
        return readId(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object)
    {
        writeId(kryo, output, (ClusterState) object);
    }
}
