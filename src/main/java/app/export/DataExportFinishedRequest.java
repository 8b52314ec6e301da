/*
 * Immutable request carrying a finished data export; name() returns a fixed label matching the
 * class name, and getExport() hands back the stored export.
 */
package app.export;

import annotations.NotNull;
import app.backup2.DataExport;
import request.Request;

public class DataExportFinishedRequest implements Request {

	@NotNull
	private final DataExport export;

	public DataExportFinishedRequest(@NotNull DataExport export) {
		this.export = export;
	}

	@Override
	@NotNull
	public String name() {
		return "DataExportFinishedRequest";
	}

	@NotNull
	public DataExport getExport() {
		return export;
	}

}
