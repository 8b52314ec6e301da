package export;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.DataExport;
import app.backup2.DataExportService;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Exports data of a given type as xml files into a backup location.
 */
public interface DataExporter {

    /**
     * The returned future completes with the final DataExport state of the run, or fails with the
     * error that stopped it.
     */
    @NotNull
    ListenableFuture<DataExport> startExport(final long timestamp, final @NotNull DataExportService.ExportedDataType exportedDataType, @NotNull File backupLocation);

    void setResult(@NotNull DataExport exportResult);

    void cancel();

    @Nullable
    File getExportFile();
}
