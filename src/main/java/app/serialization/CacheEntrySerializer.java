/*
 * Writes a subscribers request as the client id followed by the cursor's last-key map and its
 * finished-bucket set. Reading rebuilds the request and its cursor from those three parts in the
 * same order. The map and set go through dedicated serializer instances passed explicitly to Kryo,
 * so both sides use the same ones.
 */
package app.serialization;

import annotations.NotNull;
import app.kryo.MapSerializer;
import codec.SetSerializer;
import app.binding.ChunkCursor;
import app.model.AllSubscribersRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

public class CacheEntrySerializer extends Serializer {
  /**
   * Static instances shared by every CacheEntrySerializer; they are passed to each writeObject and
   * readObject call rather than relying on the serializers registered with Kryo.
   */
  private static final MapSerializer mapSerializer = new MapSerializer();
  private static final SetSerializer setSerializer = new SetSerializer();

  public void writeCacheEntry(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllSubscribersRequest entry) {
    output.writeString(entry.getClientId());
    ChunkCursor subscriber = entry.getSubscriber();

    // The map is written before the set, and readCacheEntry reads them back in this order.
    kryo.writeObject(output, subscriber.getLastKeys(), mapSerializer);
    kryo.writeObject(output, subscriber.getFinishedBuckets(), setSerializer);
  }

  @NotNull
  public AllSubscribersRequest readCacheEntry(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllSubscribersRequest> type) {
    String clientId = input.readString();
    ImmutableMap lastKeys = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    ImmutableSet finishedBuckets = kryo.readObject(input, ImmutableSet.class, setSerializer);
    return new AllSubscribersRequest(
      clientId,
      new ChunkCursor(
        lastKeys,
        finishedBuckets
      )
    );
  }

  @NotNull
  @Override
  public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
    return readCacheEntry(kryo, input, aClass);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
    writeCacheEntry(kryo, output, (AllSubscribersRequest) o);
  }

}
