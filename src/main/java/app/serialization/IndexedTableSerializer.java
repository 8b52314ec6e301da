/*
 * Flattens a holder of per-counter bucket chunks into a stream of counts and fields, and rebuilds
 * it as immutable maps and sets. Each chunk carries its finished flag, bucket index, last key and
 * an index from string keys to subscription sets. Every collection is preceded by its size as a
 * fixed int, so the reader's three nested loops run exactly as many times as the writer's.
 * Subscriptions go through one shared ConfigSerializer on both sides.
 */
package app.serialization;

import annotations.NotNull;
import app.intern.ConfigSerializer;
import app.model.SessionSubscribersHolder;
import app.row.BucketChunkResult;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import subscription.Subscription;

import java.util.Map;
import java.util.Set;

public class IndexedTableSerializer extends Serializer {
  /**
   * A static instance shared by all uses of this class and passed explicitly for every
   * subscription written or read.
   */
  private static final ConfigSerializer locatorSerializer = new ConfigSerializer();

  public void writeIndexedTable(@NotNull Kryo kryo, @NotNull Output output, @NotNull SessionSubscribersHolder entry) {
    Map<Integer, BucketChunkResult> sessionSubscribers = (Map) entry.getSessionSubscribers();
    // For example, one chunk under key 3, whose index maps two strings to one subscription each,
    // writes 1, 3, the flag, the bucket index and the last key. It then writes 2, followed by each
    // string, the count 1 and that subscription.
    output.writeInt(sessionSubscribers.size());
    for (Map.Entry<Integer, BucketChunkResult> indexedTableEntry : sessionSubscribers.entrySet()) {
      output.writeInt(indexedTableEntry.getKey());
      BucketChunkResult chunk = indexedTableEntry.getValue();
      output.writeBoolean(chunk.getFinished());
      output.writeInt(chunk.getBucketIndex());
      output.writeString(chunk.getLastKey());
      Map<String, Set<Subscription>> index = (Map<String, Set<Subscription>>) chunk.getValue();
      output.writeInt(index.size());
      for (Map.Entry<String, Set<Subscription>> indexEntry : index.entrySet()) {
        output.writeString(indexEntry.getKey());
        Set<Subscription> locators = indexEntry.getValue();
        output.writeInt(locators.size());
        for (Subscription locator : locators) {
          kryo.writeObject(output, locator, locatorSerializer);
        }
      }
    }
  }

  @NotNull
  public SessionSubscribersHolder readIndexedTable(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SessionSubscribersHolder> type) {
    int sessionSubscribersSize = input.readInt();
    ImmutableMap.Builder<Integer, BucketChunkResult> sessionSubscribers = ImmutableMap.builder();
    for (int i = 0; i < sessionSubscribersSize; i++) {
      int sessionsCounterKey = input.readInt();
      boolean finished = input.readBoolean();
      int bucketIndex = input.readInt();
      String lastKey = input.readString();

      int size1 = input.readInt();
      // ImmutableMap.builder keeps the stream order, and its build call throws if the stream holds
      // the same string key twice.
      ImmutableMap.Builder<String, Set<Subscription>> index = ImmutableMap.builder();
      for (int j = 0; j < size1; j++) {
        String key = input.readString();

        int size2 = input.readInt();
        // ImmutableSet.builder silently drops a subscription equal to one already added, so the
        // resulting set can be smaller than size2.
        ImmutableSet.Builder<Subscription> locators = ImmutableSet.builder();
        for (int k = 0; k < size2; k++) {
          locators.add(
            kryo.readObject(input, Subscription.class, locatorSerializer)
          );
        }
        index.put(key, locators.build());
      }

      sessionSubscribers.put(
        sessionsCounterKey,
        new BucketChunkResult(
          index.build(),
          finished,
          lastKey,
          bucketIndex
        )
      );
    }

    return new SessionSubscribersHolder(
      (Map) sessionSubscribers.build()
    );
  }

  @NotNull
  @Override
  public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
    return readIndexedTable(kryo, input, aClass);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
    writeIndexedTable(kryo, output, (SessionSubscribersHolder) o);
  }
}
