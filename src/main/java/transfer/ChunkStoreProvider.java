/*
 * Supplies the chunk store for trace files, built from the data folder, this node's id and the
 * configured chunk size. Each call to get creates a new store.
 */
package transfer;

import app.chunks.ChunkStore;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import cluster.dispatch.NodeIdentity;
import directories.BackupDirectories;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds the {@link ChunkStore} over the data folder, with the chunk size from
 * {@code trace-recording.chunk.file-size}.
 */
public class ChunkStoreProvider implements Provider<ChunkStore> {

    private final ConfigReader config;
    private final BackupDirectories directories;
    private final NodeIdentity nodeIdentity;

    @Inject
    ChunkStoreProvider(final ConfigReader config, final BackupDirectories directories, final NodeIdentity nodeIdentity) {
        this.config = config;
        this.directories = directories;
        this.nodeIdentity = nodeIdentity;
    }

    @Override
    public ChunkStore get() {
        // The configured size is read as a long and cast to int, so a value above
        // Integer.MAX_VALUE wraps around instead of being rejected.
        return new ChunkStore(directories.getDataDir(), nodeIdentity.getNodeId(),
                (int) config.getLong(ConfigDefaults.TRACE_RECORDING_CHUNK_FILE_SIZE));
    }
}
