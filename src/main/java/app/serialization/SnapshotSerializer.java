/*
 * Writes a retained-message add request as timestamp, topic string and retained message, and
 * rebuilds it by reading the same three fields in the same order.
 */
package app.serialization;

import app.snapshot.RetainedMessageAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import retained.RetainedMessage;

public class SnapshotSerializer extends Serializer {

  public void writeSnapshot(Kryo kryo, Output output, RetainedMessageAddRequest entry) {
    // Eight fixed bytes lead the record.
    output.writeLong(entry.getTimestamp());
    output.writeString(entry.getTopic());
    // The retained message goes through Kryo's serializer for its class without a class tag, and
    // readSnapshot names RetainedMessage.class to match.
    kryo.writeObject(output, entry.getRetainedMessage());
  }

  public RetainedMessageAddRequest readSnapshot(Kryo kryo, Input input, Class<RetainedMessageAddRequest> type) {
    long timestamp = input.readLong();
    String topic = input.readString();
    RetainedMessage retainedMessage = kryo.readObject(input, RetainedMessage.class);
    return new RetainedMessageAddRequest(
      timestamp,
      topic,
      retainedMessage
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readSnapshot(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeSnapshot(kryo, output, (RetainedMessageAddRequest) o);
  }
}
