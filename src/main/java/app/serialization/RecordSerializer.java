/*
 * Serializes a replicated subscription-remove request as timestamp, vector clock, client id and
 * topic. It reads them back in exactly that order and passes them to the constructor in the same
 * order.
 */
package app.serialization;

import app.model.ClientSessionSubscriptionRemoveReplicationRequest;
import clock.VectorClock;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class RecordSerializer extends Serializer {

  public void writeRecord(Kryo kryo, Output output, ClientSessionSubscriptionRemoveReplicationRequest entry) {
    output.writeLong(entry.getTimestamp());
    // The vector clock and the topic are written without class tags, so readRecord reads them with
    // VectorClock.class and Subscription.class. Swapping any two write steps without changing the
    // read order would misread every field after them.
    kryo.writeObject(output, entry.getVectorClock());
    output.writeString(entry.getClientId());
    kryo.writeObject(output, entry.getTopic());
  }

  public ClientSessionSubscriptionRemoveReplicationRequest readRecord(Kryo kryo, Input input, Class<ClientSessionSubscriptionRemoveReplicationRequest> type) {
    long timestamp = input.readLong();
    VectorClock vectorClock = kryo.readObject(input, VectorClock.class);
    String clientId = input.readString();
    Subscription topic = kryo.readObject(input, Subscription.class);
    return new ClientSessionSubscriptionRemoveReplicationRequest(
      timestamp,
      vectorClock,
      clientId,
      topic
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readRecord(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeRecord(kryo, output, (ClientSessionSubscriptionRemoveReplicationRequest) o);
  }
}
