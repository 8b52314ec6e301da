/*
 * Writes a forced-disconnect request as client id, send-will flag, reason number, message and
 * timestamp. Reading always takes the first two fields. It takes the rest only if another int can
 * be read, and otherwise fills in defaults.
 */
package app.serialization;

import annotations.NotNull;
import app.binding.ClientSessionPersistence.DisconnectSource;
import app.ext.ForceClientDisconnectRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ExtensionInfoSerializer extends Serializer {

  public void writeExtensionInfo(@NotNull Kryo kryo, @NotNull Output output, @NotNull ForceClientDisconnectRequest entry) {
    output.writeString(entry.getClientId());
    output.writeBoolean(entry.getSendWill());
    output.writeInt(entry.getReason().getNumber());
    output.writeString(entry.getMessage());
    output.writeLong(entry.getTimestamp());
  }

  @NotNull
  public ForceClientDisconnectRequest readExtensionInfo(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ForceClientDisconnectRequest> type) {
    String clientId = input.readString();
    // b is the send-will flag written by writeExtensionInfo.
    boolean b = input.readBoolean();
    // When no int remains after the flag, the request gets reason EXTENSION, a null message and
    // Long.MAX_VALUE as its timestamp, instead of reading past the end of the stream.
    if (input.canReadInt()) {
      DisconnectSource reason = DisconnectSource.fromNumber(input.readInt());
      String message = input.readString();
      long timestamp = input.readLong();
      return new ForceClientDisconnectRequest(
        clientId,
        b,
        reason,
        message,
        timestamp
      );
    } else {
      return new ForceClientDisconnectRequest(
        clientId,
        b,
        DisconnectSource.EXTENSION,
        null,
        Long.MAX_VALUE
      );
    }
  }

  @NotNull
  @Override
  public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
    return readExtensionInfo(kryo, input, aClass);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
    writeExtensionInfo(kryo, output, (ForceClientDisconnectRequest) o);
  }
}
