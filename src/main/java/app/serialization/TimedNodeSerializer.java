/*
 * Encodes a replicated attribute delete request as compound key, timestamp and vector clock, and
 * decodes it by reading the same three fields in order. No value bytes are written, so the
 * timestamp directly follows the key.
 */
package app.serialization;

import app.holder.AttributeReplicateDeleteRequest;
import app.keyindex.CompoundKey;
import clock.VectorClock;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TimedNodeSerializer extends Serializer {

  public void writeTimedNode(Kryo kryo, Output output, AttributeReplicateDeleteRequest deleteRequest) {
    kryo.writeObject(output, deleteRequest.getCompoundKey());
    // The timestamp is a fixed eight-byte long, read back with readLong in readTimedNode.
    output.writeLong(deleteRequest.getTimestamp());
    // The clock is written without a class tag and read as VectorClock.class, so both sides must
    // agree on that type.
    kryo.writeObject(output, deleteRequest.getVectorClock());
  }

  public AttributeReplicateDeleteRequest readTimedNode(Kryo kryo, Input input, Class<AttributeReplicateDeleteRequest> type) {
    CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
    long timestamp = input.readLong();
    VectorClock vectorClock = kryo.readObject(input, VectorClock.class);
    return new AttributeReplicateDeleteRequest(
      compoundKey,
      timestamp,
      vectorClock
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readTimedNode(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeTimedNode(kryo, output, (AttributeReplicateDeleteRequest) o);
  }
}
