/*
 * Replies to a backup state request with whether the data export service reports a local export
 * running.
 */
package app.backup.state;

import app.backup2.DataExportService;
import app.dispatch.RequestHandler;
import app.export.BackupStateRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers whether a local export of a backup runs on this node.
 */
@LazySingleton
public class BackupStateHandler implements RequestHandler<BackupStateRequest> {

    private final DataExportService dataExportService;

    @Inject
    BackupStateHandler(final DataExportService dataExportService) {
        this.dataExportService = dataExportService;
    }

    @Override
    public void handle(final BackupStateRequest request, final RequestResponse response, final String sender) {
        response.send(dataExportService.isExportRunning());
    }
}
