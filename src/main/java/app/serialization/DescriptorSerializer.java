/*
 * Serializes a client-connected request field by field: client id, session id, clean-start flag,
 * timestamp and optional connection info. The fields are read back in the same order and then
 * passed to the constructor, which takes the flag first.
 */
package app.serialization;

import app.ext.ClientConnectedRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import extras.Extra;

public class DescriptorSerializer extends Serializer {

  public void writeDescriptor(Kryo kryo, Output output, ClientConnectedRequest entry) {
    output.writeString(entry.getClientId());
    output.writeString(entry.getSessionId());
    output.writeBoolean(entry.getCleanStart());
    // Uses variable-length encoding tuned for non-negative values, so readDescriptor must use
    // readLong(true) to match.
    output.writeLong(entry.getTimestamp(), true);
    // Writes a null marker ahead of the object, so a missing connection info round-trips as null.
    kryo.writeObjectOrNull(output, entry.getConnectionInfo(), Extra.class);
  }

  public ClientConnectedRequest readDescriptor(Kryo kryo, Input input, Class<ClientConnectedRequest> type) {
    String clientId = input.readString();
    String sessionId = input.readString();
    boolean cleanStart = input.readBoolean();
    long timestamp = input.readLong(true);
    Extra connectionInfo = kryo.readObjectOrNull(input, Extra.class);
    return new ClientConnectedRequest(
      cleanStart,
      clientId,
      sessionId,
      timestamp,
      connectionInfo
    );
  }

  @Override
  public Object read(Kryo kryo, Input input, Class aClass) {
    return readDescriptor(kryo, input, aClass);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeDescriptor(kryo, output, (ClientConnectedRequest) o);
  }
}
