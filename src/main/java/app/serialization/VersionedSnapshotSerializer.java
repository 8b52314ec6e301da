/*
 * Writes a replicated retained-message add request as timestamp, vector clock, topic string and
 * retained message. It reads the four fields back in the same order to rebuild the request.
 */
package app.serialization;

import app.snapshot.RetainedMessageReplicateAddRequest;
import clock.VectorClock;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import retained.RetainedMessage;

public class VersionedSnapshotSerializer extends Serializer {

  public void writeVersionedSnapshot(Kryo kryo, Output output, RetainedMessageReplicateAddRequest entry) {
    output.writeLong(entry.getTimestamp());
    // The clock sits between the timestamp and the topic, so readVersionedSnapshot reads it right
    // after the long. The clock and the message are untagged and read as VectorClock and
    // RetainedMessage.
    kryo.writeObject(output, entry.getVectorClock());
    output.writeString(entry.getTopic());
    kryo.writeObject(output, entry.getRetainedMessage());
  }

  public RetainedMessageReplicateAddRequest readVersionedSnapshot(Kryo kryo, Input input, Class<RetainedMessageReplicateAddRequest> type) {
    long timestamp = input.readLong();
    VectorClock vectorClock = kryo.readObject(input, VectorClock.class);
    String topic = input.readString();
    RetainedMessage retainedMessage = kryo.readObject(input, RetainedMessage.class);
    // The arguments go to the constructor in stream order.
    return new RetainedMessageReplicateAddRequest(
      timestamp,
      vectorClock,
      topic,
      retainedMessage
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readVersionedSnapshot(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeVersionedSnapshot(kryo, output, (RetainedMessageReplicateAddRequest) o);
  }
}
