/*
 * Encodes an attribute store request as its compound key followed by its byte value, and decodes
 * it by reading the same two parts in the same order.
 */
package app.serialization;

import app.holder.AttributeStoreRequest;
import app.keyindex.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ByteNodeSerializer extends Serializer {

  public void writeByteNode(Kryo kryo, Output output, AttributeStoreRequest entry) {
    kryo.writeObject(output, entry.getCompoundKey());
    byte[] value = entry.getValue();
    // The length goes first as a fixed four-byte int so readByteNode can size its readBytes call;
    // an empty array writes only the prefix.
    output.writeInt(value.length);
    output.write(value);
  }

  public AttributeStoreRequest readByteNode(Kryo kryo, Input input, Class<AttributeStoreRequest> type) {
    CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
    int valueSize = input.readInt();
    byte[] value = input.readBytes(valueSize);
    return new AttributeStoreRequest(
      compoundKey,
      value
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readByteNode(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeByteNode(kryo, output, (AttributeStoreRequest) o);
  }
}
