/*
 * Converts an attribute replication request to and from a Kryo stream as its IndexedSet key, a
 * timestamp and a vector clock, reading the fields in the order they were written.
 */
package app.serialization;

import app.holder.AttributeReplicationRequest;
import app.keyindex.IndexedSet;
import clock.VectorClock;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TimedRefSerializer extends Serializer {

  public void writeTimedRef(Kryo kryo, Output output, AttributeReplicationRequest referenceMessage) {
    // The key is written without a class tag, and readTimedRef reads this slot as
    // IndexedSet.class.
    kryo.writeObject(output, referenceMessage.getKey());
    // An eight-byte timestamp sits between the key and the clock.
    output.writeLong(referenceMessage.getTimestamp());
    kryo.writeObject(output, referenceMessage.getVectorClock());
  }

  public AttributeReplicationRequest readTimedRef(Kryo kryo, Input input, Class<AttributeReplicationRequest> type) {
    IndexedSet key = kryo.readObject(input, IndexedSet.class);
    long timestamp = input.readLong();
    VectorClock vectorClock = kryo.readObject(input, VectorClock.class);
    return new AttributeReplicationRequest(
      key,
      timestamp,
      vectorClock
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readTimedRef(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeTimedRef(kryo, output, (AttributeReplicationRequest) o);
  }
}
