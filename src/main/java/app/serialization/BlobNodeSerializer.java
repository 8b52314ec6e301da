/*
 * Converts a replicated attribute store request to and from a Kryo stream. The stream holds the
 * compound key, a length-prefixed byte value, a timestamp and a vector clock. Writing and reading
 * follow the same order, so each read step consumes exactly what the matching write produced.
 */
package app.serialization;

import app.holder.AttributeReplicateStoreRequest;
import app.keyindex.CompoundKey;
import clock.VectorClock;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class BlobNodeSerializer extends Serializer {

  public void writeBlobNode(Kryo kryo, Output output, AttributeReplicateStoreRequest storeRequest) {
    kryo.writeObject(output, storeRequest.getCompoundKey());

    byte[] value = storeRequest.getValue();
    // A fixed four-byte length prefix tells readBlobNode how many raw bytes follow, so a 3-byte
    // value takes 4 + 3 bytes. The value must be non-null, because its length is read here.
    output.writeInt(value.length);
    output.write(value);

    output.writeLong(storeRequest.getTimestamp());
    kryo.writeObject(output, storeRequest.getVectorClock());
  }

  public AttributeReplicateStoreRequest readBlobNode(Kryo kryo, Input input, Class<AttributeReplicateStoreRequest> type) {
    CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
    int valueSize = input.readInt();
    byte[] value = input.readBytes(valueSize);
    long timestamp = input.readLong();
    VectorClock vectorClock = kryo.readObject(input, VectorClock.class);
    return new AttributeReplicateStoreRequest(
      compoundKey,
      value,
      timestamp,
      vectorClock
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readBlobNode(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeBlobNode(kryo, output, (AttributeReplicateStoreRequest) o);
  }
}
