/*
 * Serves one read of a backup file. The backup name and offset from the request go to
 * readBackupFile, and whatever it returns is sent back as the reply.
 */
package app.backup;

import annotations.NotNull;

import app.backup2.BackupService2;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.export.BackupFileRequest;

import messaging.RequestResponse;

import logging.BackupLogCategory;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FileChunkHandler extends ResponseFutureHandler implements RequestHandler<BackupFileRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

	@NotNull
	private final Provider<BackupService2> backupService;

	@Inject
	FileChunkHandler(@NotNull Provider<BackupService2> backupService)
	{
		this.backupService = backupService;
	}

	@Override
	public void handle(@NotNull BackupFileRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(response, "Response must not be null");

		logger.trace("Received file chunk request");

		// The offset is passed through with no range check here, so handling of offsets past the
		// end of the file is left to readBackupFile. The read runs on the calling thread before
		// the reply is sent.
		response.send(backupService.get().readBackupFile(request.getBackupName(), request.getOffset()));
	}
}
