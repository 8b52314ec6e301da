/*
 * Writes a subscription-add request as timestamp, client id and topic subscription. It reads the
 * three back in that order and passes them to the constructor, whose parameter order matches the
 * stream.
 */
package app.serialization;

import app.model.ClientSessionSubscriptionAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class LabeledRefSerializer extends Serializer {

  public void writeLabeledRef(Kryo kryo, Output output, ClientSessionSubscriptionAddRequest entry) {
    output.writeLong(entry.getTimestamp());
    output.writeString(entry.getClientId());
    // The topic is written without a class tag; the reader supplies Subscription.class itself, so
    // the topic is always read back as a Subscription.
    kryo.writeObject(output, entry.getTopic());
  }

  public ClientSessionSubscriptionAddRequest readLabeledRef(Kryo kryo, Input input, Class<ClientSessionSubscriptionAddRequest> type) {
    long timestamp = input.readLong();
    String clientId = input.readString();
    Subscription topic = kryo.readObject(input, Subscription.class);
    return new ClientSessionSubscriptionAddRequest(
      timestamp,
      clientId,
      topic
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readLabeledRef(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeLabeledRef(kryo, output, (ClientSessionSubscriptionAddRequest) o);
  }
}
