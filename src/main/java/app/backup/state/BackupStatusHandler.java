package app.backup.state;

import app.backup2.DataExportService;
import app.dispatch.RequestHandler;
import app.export.BackupStatusRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers whether a backup is being made in the cluster, as far as this node knows.
 */
@LazySingleton
public class BackupStatusHandler implements RequestHandler<BackupStatusRequest> {

    private final DataExportService dataExportService;

    @Inject
    BackupStatusHandler(final DataExportService dataExportService) {
        this.dataExportService = dataExportService;
    }

    @Override
    public void handle(final BackupStatusRequest request, final RequestResponse response, final String sender) {
        response.send(dataExportService.isExporting());
    }
}
