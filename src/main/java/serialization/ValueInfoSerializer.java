/*
 * Kryo serializer for file responses: write emits the sizes map with its class, then the name, the
 * size as a long and the state's numeric code. read consumes these in the same order and
 * constructs a new FileResponse, so both methods must change together.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import transfer_status.FileResponse;
import transfer_status.ResponseState;

public class ValueInfoSerializer extends Serializer {

    /**
     * Serialize a {@link FileResponse} to the given output.
     * @param kryo an instance of Kryo
     * @param output output instance to write it to
     * @param fileResponse file response instance to be serialized
     */
    public void writeInfo(final Kryo kryo, final Output output, final FileResponse fileResponse) {
        kryo.writeClassAndObject(output, fileResponse.getSizes());
        output.writeString(fileResponse.getName());
        output.writeLong(fileResponse.getSize());
        // The state travels as its code, which readInfo maps back through ResponseState.fromCode.
        output.writeInt(fileResponse.getState().getCode());
    }

    public FileResponse readInfo(final Kryo kryo, final Input input, final Class<FileResponse> aClass) {
        final ImmutableMap sizes = (ImmutableMap) kryo.readClassAndObject(input);
        final String name = input.readString();
        final long fileLength = input.readLong();
        final ResponseState state = ResponseState.fromCode(input.readInt());
        return new FileResponse(sizes, name, fileLength, state);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class aClass) {
        // The raw Class argument is passed on to readInfo without a check.
        return readInfo(kryo, input, aClass);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        writeInfo(kryo, output, (FileResponse) o);
    }
}
