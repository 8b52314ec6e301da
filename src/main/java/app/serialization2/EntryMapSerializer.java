/*
 * Writes a ClientSessionChunk as nested counted lists and reads it back into immutable maps. The
 * outer list holds, per bucket key, the finished flag, bucket index and last key, followed by an
 * inner count and its string-keyed AttributeValues, each written by ValueSerializer. readMap
 * consumes the fields in exactly that order and builds BucketChunkResults from them, so any change
 * to one side must be made to the other. For example, one bucket 3 with two attributes writes int
 * 1, int 3, a boolean, an int, a string, int 2, and then two key/value pairs.
 */
package app.serialization2;

import app.ext.ClientSessionChunk;
import app.row.BucketChunkResult;

import clientsession.AttributeValue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class EntryMapSerializer extends Serializer
{
    // for writing nested objects (AttributeValue)
    private static final ValueSerializer valueSerializer = new ValueSerializer();

    /**
     * The size is written before the entries so that readMap knows how many entries to read; there
     * is no end marker.
     */
    public void writeMap(@annotations.NotNull final Kryo kryo,
                         @annotations.NotNull final Output output,
                         @annotations.NotNull final ClientSessionChunk map)
    {
        final Map<Integer, BucketChunkResult> chunks = (Map) map.getChunks();
        output.writeInt(chunks.size());
        for (Map.Entry<Integer, BucketChunkResult> entry : chunks.entrySet())
        {
            output.writeInt(entry.getKey());
            final BucketChunkResult value = entry.getValue();
            output.writeBoolean(value.getFinished());
            output.writeInt(value.getBucketIndex());
            // Kryo's writeString accepts null, and readString returns null for it, so a missing
            // last key survives the round trip.
            output.writeString(value.getLastKey());
            final Map<String, AttributeValue> finnerMap = (Map<String, AttributeValue>) value.getValue();
            // The inner map uses the same layout: a count first, then key/value pairs.
            output.writeInt(finnerMap.size());
            for (Map.Entry<String, AttributeValue> finnerEntry : finnerMap.entrySet())
            {
                output.writeString(finnerEntry.getKey());
                final AttributeValue innerValue = finnerEntry.getValue();
                kryo.writeObject(output, innerValue, valueSerializer);
            }
        }

    }

    @annotations.NotNull
    public ClientSessionChunk readMap(@annotations.NotNull final Kryo kryo,
                            @annotations.NotNull final Input input,
                            @annotations.NotNull final Class<ClientSessionChunk> aClass)
    {
        final int size = input.readInt();
        // ImmutableMap keeps the order in which entries are put, so the rebuilt map iterates in
        // the order the source map was written; a repeated key makes build() throw
        // IllegalArgumentException.
        final ImmutableMap.Builder<Integer, BucketChunkResult> builder = ImmutableMap.builder();
        for (int i = 0; i < size; i++)
        {
            final int key = input.readInt();
            final boolean finished = input.readBoolean();
            final int bucketIndex = input.readInt();
            final String lastKey = input.readString();
            final int finnerSize = input.readInt();
            final ImmutableMap.Builder<String, AttributeValue> finnerBuilder = ImmutableMap.builder();
            for (int j = 0; j < finnerSize; j++)
            {
                final String finnerKey = input.readString();
                final AttributeValue finnerVal = kryo.readObject(input, AttributeValue.class, valueSerializer);
                finnerBuilder.put(finnerKey, finnerVal);
            }
            // The constructor takes (values, finished, lastKey, bucketIndex), which is not the
            // order in which the fields are read.
            builder.put(key, new BucketChunkResult(finnerBuilder.build(), finished,lastKey,bucketIndex));

        }
        // The raw Map cast mirrors the one in writeMap, so the typed builder result can be passed
        // to the constructor.
        return new ClientSessionChunk((Map) builder.build());
    }


    @Override
    @annotations.NotNull
    public Object read(@annotations.NotNull final Kryo kryo, @annotations.NotNull final Input input, @annotations.NotNull final Class aClass)
    {
        return readMap(kryo, input, aClass);
    }

    @Override
    public void write(@annotations.NotNull final Kryo kryo, @annotations.NotNull final Output output, @annotations.NotNull final Object object)
    {
        writeMap(kryo, output, (ClientSessionChunk) object);
    }
}
