/*
 * Serializes a replicated subscription-add request as timestamp, vector clock, client id and
 * topic, and reads them back in that order to build the request.
 */
package app.serialization;

import app.model.ClientSessionSubscriptionAddReplicationRequest;
import clock.VectorClock;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class VersionedEntrySerializer extends Serializer {

  public void writeVersionedEntry(Kryo kryo, Output output, ClientSessionSubscriptionAddReplicationRequest entry) {
    output.writeLong(entry.getTimestamp());
    // The clock and the topic carry no class tags; readVersionedEntry supplies VectorClock.class
    // and Subscription.class at the matching positions.
    kryo.writeObject(output, entry.getVectorClock());
    output.writeString(entry.getClientId());
    kryo.writeObject(output, entry.getTopic());
  }

  public ClientSessionSubscriptionAddReplicationRequest readVersionedEntry(Kryo kryo, Input input, Class<ClientSessionSubscriptionAddReplicationRequest> type) {
    long timestamp = input.readLong();
    VectorClock vectorClock = kryo.readObject(input, VectorClock.class);
    String clientId = input.readString();
    Subscription topic = kryo.readObject(input, Subscription.class);
    // The constructor's argument order matches the read order: timestamp, clock, client id, topic.
    return new ClientSessionSubscriptionAddReplicationRequest(
      timestamp,
      vectorClock,
      clientId,
      topic
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readVersionedEntry(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeVersionedEntry(kryo, output, (ClientSessionSubscriptionAddReplicationRequest) o);
  }
}
