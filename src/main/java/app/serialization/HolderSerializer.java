/*
 * Encodes a retrieve-attribute request as nothing but its primary key, written and read through
 * Kryo's serializer for PrimaryKey without a class tag.
 */
package app.serialization;

import app.holder.AttributeRetrieveAttributeRequest;
import app.keyindex.PrimaryKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class HolderSerializer extends Serializer {

  public void writeHolder(Kryo kryo, Output output, AttributeRetrieveAttributeRequest holder) {
    kryo.writeObject(output, holder.getKey());
  }

  public AttributeRetrieveAttributeRequest readHolder(Kryo kryo, Input input, Class<AttributeRetrieveAttributeRequest> type) {
    // Reading with an explicit class means the stream carries no type information, so the writer
    // and the reader must both treat the key as a PrimaryKey.
    PrimaryKey key = kryo.readObject(input, PrimaryKey.class);
    return new AttributeRetrieveAttributeRequest(
      key
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readHolder(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeHolder(kryo, output, (AttributeRetrieveAttributeRequest) o);
  }
}
