/*
 * Kryo serializer that encodes a DataExportFinishedRequest as the single int value of its
 * DataExport and rebuilds the request from that int.
 */
package app.serialization.ids;

import app.backup2.DataExport;

import app.export.DataExportFinishedRequest;

import annotations.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ModelIdSerializer extends Serializer<DataExportFinishedRequest> {

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportFinishedRequest request) {
    output.writeInt(request.getExport().getValue());
  }

  @Override
  @NotNull
  public DataExportFinishedRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportFinishedRequest> type) {
    // Only the export's int value is on the wire, so DataExport.fromValue must map each written
    // value back for read to round-trip.
    DataExport modelId = DataExport.fromValue(input.readInt());
    return new DataExportFinishedRequest(modelId);
  }
}
