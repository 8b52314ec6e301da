/*
 * Receives a data export finished request, passes the export it carries to the backup service's
 * onExportFinished, and then sends an empty reply. The reply goes out only after that call
 * returns, and any exception it throws stops the reply from being sent.
 */
package app.backup;

import annotations.NotNull;

import app.backup2.BackupService2;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.export.DataExportFinishedRequest;

import messaging.RequestResponse;

import logging.BackupLogCategory;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupTriggerHandler extends ResponseFutureHandler implements RequestHandler<DataExportFinishedRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

	@NotNull
	private final Provider<BackupService2> backupService;

	@Inject
	BackupTriggerHandler(@NotNull Provider<BackupService2> backupService)
	{
		this.backupService = backupService;
	}

	@Override public void handle(@NotNull DataExportFinishedRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(response, "Response must not be null");

		logger.trace("Received data backup trigger request");

		// The service is resolved through the provider at this point, once per request, rather
		// than when the handler is constructed.
		backupService.get().onExportFinished(request.getExport());

		response.send();
	}
}
