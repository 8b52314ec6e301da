/*
 * Round-trips a conditional store request through Kryo as compound key, length-prefixed value
 * bytes, a version long and the if-newer flag. The reads mirror the write order exactly.
 */
package app.serialization;

import app.holder.AttributeStoreIfNewerRequest;
import app.keyindex.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class FlaggedBlobSerializer extends Serializer {

  public void writeFlaggedBlob(Kryo kryo, Output output, AttributeStoreIfNewerRequest entry) {
    kryo.writeObject(output, entry.getCompoundKey());
    byte[] value = entry.getValue();
    // The four-byte length prefix lets readFlaggedBlob read exactly the value's bytes before the
    // version; a 10-byte value occupies 14 bytes.
    output.writeInt(value.length);
    output.write(value);

    output.writeLong(entry.getVersion());
    // The flag is the last byte of the record, after the eight-byte version.
    output.writeBoolean(entry.isIfNewer());
  }

  public AttributeStoreIfNewerRequest readFlaggedBlob(Kryo kryo, Input input, Class<AttributeStoreIfNewerRequest> type) {
    CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
    int valueSize = input.readInt();
    byte[] value = input.readBytes(valueSize);
    long version = input.readLong();
    boolean ifNewer = input.readBoolean();
    return new AttributeStoreIfNewerRequest(
      compoundKey,
      value,
      version,
      ifNewer
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readFlaggedBlob(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeFlaggedBlob(kryo, output, (AttributeStoreIfNewerRequest) o);
  }
}
