/*
 * Serializes a batched publish request as its publish message followed by its list of publishes,
 * and reads both back to rebuild the request.
 */
package app.serialization;

import app.list.BatchedPublishRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import publish.PublishMessage;

import java.util.List;

public class ListHolderSerializer extends Serializer {

  public void writeListHolder(Kryo kryo, Output output, BatchedPublishRequest entry) {
    kryo.writeObject(output, entry.getMessage());
    // writeClassAndObject records the list's concrete class, or a null marker, so
    // readClassAndObject can recreate the list without being told its type; the message, written
    // with writeObject, carries no class.
    kryo.writeClassAndObject(output, entry.getPublishes());
  }

  public BatchedPublishRequest readListHolder(Kryo kryo, Input input, Class<BatchedPublishRequest> type) {
    PublishMessage message = kryo.readObject(input, PublishMessage.class);

    List publishes = (List) kryo.readClassAndObject(input);

    return new BatchedPublishRequest(
      message,
      publishes
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readListHolder(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeListHolder(kryo, output, (BatchedPublishRequest) o);
  }
}
