package backup.wiring;

import app.backup.BackupCancelHandler;
import app.backup.BackupDeleteHandler;
import app.backup.BackupListHandler;
import app.backup.BackupRestoreHandler;
import app.backup.BackupTriggerHandler;
import app.backup.ExportQueryHandler;
import app.backup.FileChunkHandler;
import app.backup.ImportStatusHandler;
import app.dispatch.HandlerMap;
import app.export.BackupCancelRequest;
import app.export.BackupDeleteRequest;
import app.export.BackupFileRequest;
import app.export.BackupListRequest;
import app.export.BackupRestoreRequest;
import app.export.DataExportFinishedRequest;
import app.export.ExportQuery;
import app.export.ImportStatusMessage;

import com.google.inject.AbstractModule;

import javax.inject.Inject;

/**
 * Hands the backup and restore requests that the nodes send each other (this node included) to
 * this node's handlers, through the router of incoming cluster requests.
 */
public class BackupHandlerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Handlers.class).asEagerSingleton();
    }

    static class Handlers {
        @Inject
        Handlers(final HandlerMap handlers,
                 final BackupRestoreHandler restore,
                 final BackupCancelHandler cancel,
                 final FileChunkHandler fileChunk,
                 final BackupDeleteHandler delete,
                 final BackupListHandler list,
                 final BackupTriggerHandler trigger,
                 final ExportQueryHandler exportQuery,
                 final ImportStatusHandler importStatus) {
            handlers.register(BackupRestoreRequest.class, restore);
            handlers.register(BackupCancelRequest.class, cancel);
            handlers.register(BackupFileRequest.class, fileChunk);
            handlers.register(BackupDeleteRequest.class, delete);
            handlers.register(BackupListRequest.class, list);
            handlers.register(DataExportFinishedRequest.class, trigger);
            handlers.register(ExportQuery.class, exportQuery);
            handlers.register(ImportStatusMessage.class, importStatus);
        }
    }
}
