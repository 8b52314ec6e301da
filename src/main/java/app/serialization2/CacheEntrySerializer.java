/*
 * Converts an AllClientSessionsChunkRequest to and from a Kryo stream. Writing puts the request id
 * string first, then the cursor's last-keys map through MapSerializer, then its finished-bucket
 * set through SetSerializer. Reading takes the same three fields in the same order and rebuilds a
 * ChunkCursor and a request from them, so the two methods must change together. The Serializer
 * overrides only cast and delegate to the typed methods.
 */
package app.serialization2;

import app.binding.ChunkCursor;
import app.ext.AllClientSessionsChunkRequest;

import app.kryo.MapSerializer;
import codec.SetSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Kryo serializer for {@link AllClientSessionsChunkRequest}.
 */
public class CacheEntrySerializer extends Serializer
{
    /**
     * Shared by every instance of this class, because the fields are static; the same two
     * serializers handle both writing and reading.
     */
    private static final MapSerializer mapSerializer = new MapSerializer();
    private static final SetSerializer setSerializer = new SetSerializer();

    public void writeEntry(@annotations.NotNull final Kryo kryo,
                           @annotations.NotNull final Output output,
                           @annotations.NotNull final AllClientSessionsChunkRequest input)
    {
        output.writeString(input.getRequestId());
        final ChunkCursor sessionInfo = input.getSessionInfo();
        // Because an explicit serializer is passed, readEntry has to name the same serializer to
        // read the map and set back in this order.
        kryo.writeObject(output, sessionInfo.getLastKeys(), mapSerializer);
        kryo.writeObject(output, sessionInfo.getFinishedBuckets(), setSerializer);
    }

    @annotations.NotNull
    public AllClientSessionsChunkRequest readEntry(@annotations.NotNull final Kryo kryo,
                                                   @annotations.NotNull final Input input,
                                                   @annotations.NotNull final Class<AllClientSessionsChunkRequest> aClass)
    {
        final String requestId = input.readString();

        // The map's keys are bucket numbers (Integer) and its values are last keys (String); the
        // concrete map type returned is up to MapSerializer.
        final ImmutableMap<Integer, String> lastKeys = kryo.readObject(input, ImmutableMap.class, mapSerializer);
        final ImmutableSet<Integer> finishedBuckets = kryo.readObject(input, ImmutableSet.class, setSerializer);

        return new AllClientSessionsChunkRequest(requestId, new ChunkCursor(lastKeys, finishedBuckets));
    }

    @Override
    @annotations.NotNull
    public Object read(@annotations.NotNull final Kryo kryo, @annotations.NotNull final Input input, @annotations.NotNull final Class aClass)
    {
        return readEntry(kryo, input, aClass);
    }

    @Override
    public void write(@annotations.NotNull final Kryo kryo, @annotations.NotNull final Output output, @annotations.NotNull final Object object)
    {
        // A ClassCastException is thrown if Kryo hands in anything other than an
        // AllClientSessionsChunkRequest.
        writeEntry(kryo, output, (AllClientSessionsChunkRequest) object);
    }
}
