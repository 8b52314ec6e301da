/*
 * Replies to a backup list request with the local backups returned by the backup service, wrapped
 * in a BackupListResponse. Nothing from the request is read, so only the response is checked for
 * null.
 */
package app.backup;

import annotations.NotNull;

import app.backup2.BackupService2;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.export.BackupListRequest;

import messaging.RequestResponse;

import backup.messages.BackupListResponse;

import logging.BackupLogCategory;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupListHandler extends ResponseFutureHandler implements RequestHandler<BackupListRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

	@NotNull
	private final Provider<BackupService2> backupService;

	@Inject
	BackupListHandler(@NotNull Provider<BackupService2> backupService)
	{
		this.backupService = backupService;
	}

	@Override
	public void handle(@NotNull BackupListRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(response, "Response must not be null");

		logger.trace("Received data backup cancel request");

		// The service comes from a fresh provider lookup on each request, and its list is sent
		// exactly as returned, with no filtering or sorting here.
		ImmutableList backups = backupService.get().listLocalBackups();

		response.send(new BackupListResponse(backups));
	}
}
