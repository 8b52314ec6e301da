package app.serialization.ids;

import app.backup2.DataExport;

import app.export.DataExportFinishedRequest;

import annotations.NotNull3;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Serializes the request as only its export's int id, so any other state on the request does not
 * survive a round trip.
 */
public class ModelIdSerializer extends Serializer<DataExportFinishedRequest> {

  @Override
  public void write(@NotNull3 Kryo kryo, @NotNull3 Output output, @NotNull3 DataExportFinishedRequest request) {
    output.writeInt(request.getExport().getValue());
  }

  @Override
  @NotNull3
  public DataExportFinishedRequest read(@NotNull3 Kryo kryo, @NotNull3 Input input, @NotNull3 Class<DataExportFinishedRequest> type) {
    // Must read exactly the one int that write produced; the export is rebuilt from that id.
    DataExport modelId = DataExport.fromValue(input.readInt());
    return new DataExportFinishedRequest(modelId);
  }
}
