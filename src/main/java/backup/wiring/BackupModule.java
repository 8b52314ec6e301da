/*
 * Declares the injection bindings for backup and restore. The qualified ListeningExecutorService
 * comes from BackupExecutorProvider, and each backup interface is bound to its implementation.
 */
package backup.wiring;

import app.backup2.BackupService;
import app.backup2.BackupService2;
import app.backup2.DataExportService;

import backup.BackupDownloader;
import backup.BackupDownloadService;

import backup.importer.BackupImporter;
import backup.importer.BackupImporterImpl;
import backup.importer.ImportListener;
import backup.importer.RestoreManager;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

public class BackupModule extends SingletonModule<Class<BackupModule>> {
    public BackupModule() {
        super(BackupModule.class);
    }

    @Override
    protected void configure() {

        // Only injections marked with BackupExecutorQualifier receive this executor.
        bind(ListeningExecutorService.class).annotatedWith(BackupExecutorQualifier.class).toProvider(
                BackupExecutorProvider.class);
        bind(BackupService2.class).to(DataExportService.class).in(LazySingleton.class);
        bind(BackupService.class).to(DataExportService.class).in(LazySingleton.class);
        bind(BackupDownloader.class).to(BackupDownloadService.class).in(LazySingleton.class);
        bind(ImportListener.class).to(RestoreManager.class).in(LazySingleton.class);
        // No scope is set on this binding; BackupImporterImpl carries its own @LazySingleton
        // annotation.
        bind(BackupImporter.class).to(BackupImporterImpl.class);
    }
}
