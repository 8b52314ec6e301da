/*
 * Handles a backup delete request by asking the backup service to delete the backup named in the
 * request, then replying with the outcome of that call. Both request and response must be
 * non-null, or Guava's checkNotNull throws NullPointerException with the given message.
 */
package app.backup;

import annotations.NotNull;

import app.backup2.BackupService2;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.export.BackupDeleteRequest;

import messaging.RequestResponse;

import logging.BackupLogCategory;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupDeleteHandler extends ResponseFutureHandler implements RequestHandler<BackupDeleteRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

	@NotNull
	private final Provider<BackupService2> backupService;

	@Inject
	BackupDeleteHandler(@NotNull Provider<BackupService2> backupService)
	{
		this.backupService = backupService;
	}

	@Override
	public void handle(@NotNull BackupDeleteRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(response, "Response must not be null");

		logger.trace("Received data backup delete request");

		// The backup name goes to deleteBackupForTimestamp unchanged, and the call's result is
		// wrapped with Boolean.valueOf so the reply carries an object rather than a primitive.
		response.send(Boolean.valueOf(backupService.get().deleteBackupForTimestamp(request.getBackupName())));
	}
}
