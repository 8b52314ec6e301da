/*
 * Passes the backup name from a request to the backup service's exportLocalData and answers once
 * the future it returns settles. Unlike the cancel and delete handlers, it does not send the reply
 * itself. It hands the future and the response to the inherited sendResponse instead.
 */
package app.backup;

import annotations.NotNull;

import app.backup2.BackupService2;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.export.BackupRestoreRequest;

import messaging.RequestResponse;

import logging.BackupLogCategory;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupRestoreHandler extends ResponseFutureHandler implements RequestHandler<BackupRestoreRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

	@NotNull
	private final Provider<BackupService2> backupService;

	@Inject
	BackupRestoreHandler(@NotNull Provider<BackupService2> backupService)
	{
		this.backupService = backupService;
	}

	@Override
	public void handle(@NotNull BackupRestoreRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(response, "Response must not be null");

		logger.trace("Received data backup trigger request");

		// exportLocalData hands back a future, so handle returns at once without blocking on the
		// work.
		ListenableFuture future = backupService.get().exportLocalData(request.getBackupName());

		// The name given to sendResponse is request.getSender(), not the sender parameter.
		// directExecutor runs the completion step on whichever thread completes the future.
		sendResponse(future, response, request.getSender(), MoreExecutors.directExecutor());
	}
}
