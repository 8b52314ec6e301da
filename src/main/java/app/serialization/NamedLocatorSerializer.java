/*
 * Encodes a labeled locator as timestamp, name and key, where the key travels in Subscription
 * form. It is converted with Subscription.of before writing and back with toKey after reading.
 */
package app.serialization;

import app.model.LabeledLocator;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class NamedLocatorSerializer extends Serializer {

  public void writeNamedLocator(Kryo kryo, Output output, LabeledLocator entry) {
    output.writeLong(entry.getTimestamp());
    output.writeString(entry.getName());
    // Because the key is written as a Subscription, its stream layout is whatever Kryo's
    // Subscription serializer produces, and the reader must read Subscription.class to match.
    kryo.writeObject(output, Subscription.of(entry.getKey()));
  }

  public LabeledLocator readNamedLocator(Kryo kryo, Input input, Class<LabeledLocator> type) {
    long timestamp = input.readLong();
    String name = input.readString();
    Subscription key = kryo.readObject(input, Subscription.class);
    return new LabeledLocator(
      timestamp,
      name,
      key.toKey()
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readNamedLocator(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeNamedLocator(kryo, output, (LabeledLocator) o);
  }
}
