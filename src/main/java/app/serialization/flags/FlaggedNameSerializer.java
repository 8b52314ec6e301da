/*
 * Kryo serializer for a CheckResult, encoding its success flag followed by its possibly null
 * reason string.
 */
package app.serialization.flags;

import app.kind.CheckResult;

import annotations.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class FlaggedNameSerializer extends Serializer<CheckResult> {

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull CheckResult t) {
    output.writeBoolean(t.isSuccess());
    kryo.writeObjectOrNull(output, t.getReason(), String.class);
  }

  @Override
  @NotNull
  public CheckResult read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<CheckResult> type) {
    boolean success = input.readBoolean();
    // Fields are read in the order write emits them, boolean then nullable String; changing one
    // side without the other corrupts the stream.
    String message = kryo.readObjectOrNull(input, String.class);
    return new CheckResult(success, message);
  }
}
