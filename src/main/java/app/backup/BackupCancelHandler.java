/*
 * Answers a backup cancel request by calling the backup service's resetExports and then sending an
 * empty reply, so the reply goes out only after resetExports returns. The service is looked up
 * through the provider on each call, not held directly.
 */
package app.backup;

import annotations.NotNull;

import app.backup2.BackupService2;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.export.BackupCancelRequest;

import messaging.RequestResponse;

import logging.BackupLogCategory;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupCancelHandler extends ResponseFutureHandler implements RequestHandler<BackupCancelRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(BackupLogCategory.class);

	@NotNull
	private final Provider<BackupService2> backupService;

	@Inject
	BackupCancelHandler(@NotNull Provider<BackupService2> backupService)
	{
		this.backupService = backupService;
	}

	@Override
	public void handle(@NotNull BackupCancelRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(response, "Response must not be null");

		logger.trace("Received data backup cancel request");

		// An exception from resetExports propagates out of handle before response.send runs, so no
		// reply is sent in that case.
		backupService.get().resetExports();

		response.send();
	}
}
