/*
 * Encodes an attribute delete request as only its compound key, and decodes it by reading that key
 * and wrapping it in a new request.
 */
package app.serialization;

import app.holder.AttributeDeleteRequest;
import app.keyindex.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class WrapperSerializer extends Serializer {

  public void writeWrapper(Kryo kryo, Output output, AttributeDeleteRequest entry) {
    // This is an untagged write, so readWrapper must read the slot as CompoundKey.class.
    kryo.writeObject(output, entry.getCompoundKey());
  }

  public AttributeDeleteRequest readWrapper(Kryo kryo, Input input, Class<AttributeDeleteRequest> type) {
    CompoundKey key = kryo.readObject(input, CompoundKey.class);
    return new AttributeDeleteRequest(
      key
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readWrapper(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeWrapper(kryo, output, (AttributeDeleteRequest) o);
  }
}
