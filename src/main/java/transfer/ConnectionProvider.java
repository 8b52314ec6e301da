/*
 * Builds the download service from the chunk store, the cluster channel, the node id, the event
 * bus, the downloads folder path and the disk-space threshold. Each call to get creates a new
 * service with its own cached thread pool, wrapped as a listening executor.
 */
package transfer;

import app.chunks.ChunkStore;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import channel.Channel2;
import cluster.dispatch.NodeIdentity;
import com.google.common.util.concurrent.MoreExecutors;
import directories.BackupDirectories;
import download.DownloadService;
import events.EventBus;

import javax.inject.Inject;
import javax.inject.Provider;
import java.io.File;
import java.util.concurrent.Executors;

/**
 * Builds the {@link DownloadService}: downloads go to the "downloads" folder below the data folder
 * and keep {@code trace-recording.disk-space.threshold} bytes free.
 */
public class ConnectionProvider implements Provider<DownloadService> {

    private final ConfigReader config;
    private final BackupDirectories directories;
    private final NodeIdentity nodeIdentity;
    private final ChunkStore chunkStore;
    private final Channel2 channel;
    private final EventBus eventBus;

    @Inject
    ConnectionProvider(final ConfigReader config, final BackupDirectories directories, final NodeIdentity nodeIdentity,
                       final ChunkStore chunkStore, final Channel2 channel, final EventBus eventBus) {
        this.config = config;
        this.directories = directories;
        this.nodeIdentity = nodeIdentity;
        this.chunkStore = chunkStore;
        this.channel = channel;
        this.eventBus = eventBus;
    }

    @Override
    public DownloadService get() {
        // The path is given a trailing separator; for example, a data folder /data gives
        // /data/downloads/ on a Unix-like system.
        final String directory = new File(directories.getDataDir(), "downloads").getPath() + File.separator;
        return new DownloadService(chunkStore, channel, nodeIdentity.getNodeId(), directory,
                config.getLong(ConfigDefaults.TRACE_RECORDING_DISK_SPACE_THRESHOLD), eventBus,
                MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(runnable -> {
                    final Thread thread = new Thread(runnable, "trace-download");
                    thread.setDaemon(true);
                    return thread;
                })));
    }
}
