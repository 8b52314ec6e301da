package app.serialization.flags;

import app.kind.CheckResult;

import annotations.NotNull3;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class FlaggedNameSerializer extends Serializer<CheckResult> {

  @Override
  public void write(@NotNull3 Kryo kryo, @NotNull3 Output output, @NotNull3 CheckResult t) {
    output.writeBoolean(t.isSuccess());
    // The reason may be null, so the OrNull form writes the marker that readObjectOrNull expects.
    kryo.writeObjectOrNull(output, t.getReason(), String.class);
  }

  @Override
  @NotNull3
  public CheckResult read(@NotNull3 Kryo kryo, @NotNull3 Input input, @NotNull3 Class<CheckResult> type) {
    // Fields are read in the order written: the flag first, then the nullable reason.
    boolean success = input.readBoolean();
    String message = kryo.readObjectOrNull(input, String.class);
    return new CheckResult(success, message);
  }
}
