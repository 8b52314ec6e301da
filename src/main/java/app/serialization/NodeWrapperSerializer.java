/*
 * Encodes an attribute retrieve request as just its compound key, and decodes it by reading one
 * CompoundKey and wrapping it in a new request.
 */
package app.serialization;

import app.holder.AttributeRetrieveRequest;
import app.keyindex.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class NodeWrapperSerializer extends Serializer {

  public void writeNodeWrapper(Kryo kryo, Output output, AttributeRetrieveRequest entry) {
    kryo.writeObject(output, entry.getCompoundKey());
  }

  public AttributeRetrieveRequest readNodeWrapper(Kryo kryo, Input input, Class<AttributeRetrieveRequest> type) {
    // The key is read inline as the only constructor argument; no other bytes belong to this
    // record.
    return new AttributeRetrieveRequest(
      kryo.readObject(input, CompoundKey.class)
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readNodeWrapper(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeNodeWrapper(kryo, output, (AttributeRetrieveRequest) o);
  }
}
