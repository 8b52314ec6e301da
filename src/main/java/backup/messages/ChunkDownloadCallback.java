package backup.messages;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import download.Download;

import download_error.CantReadException;

import events.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pulls a file from another node chunk by chunk: each answered chunk is appended to the local
 * file and the next one is requested, until the expected number of chunks is read or a chunk comes
 * back empty. The result completes then, or fails with the first error (a null chunk means the
 * other node could not read the file). A download that is cancelled stops with a
 * CancellationException.
 */
public class ChunkDownloadCallback implements FutureCallback<BackupFileResponse> {

    /**
     * Whoever asks the other node for a chunk, in its own path convention (the backup folder of an
     * export or the path of a backup file).
     */
    public interface ChunkSource {
        @NotNull ListenableFuture<BackupFileResponse> requestChunk(@NotNull String path, int chunk, @NotNull String nodeId);
    }

    private final @NotNull ChunkSource source;
    private final @NotNull SettableFuture<Void> result;
    private final @Nullable Download download;
    private final @NotNull String path;
    private final @NotNull EventBus eventBus;
    private final int chunks;
    private final @NotNull AtomicInteger chunkCounter;
    private final @NotNull String nodeId;
    private final @NotNull File target;
    private final long timestamp;
    private final @NotNull File backupFolder;
    private long written;

    public ChunkDownloadCallback(final @NotNull ChunkSource source,
                                 final @NotNull SettableFuture<Void> result,
                                 final @Nullable Download download,
                                 final @NotNull String path,
                                 final @NotNull EventBus eventBus,
                                 final int chunks,
                                 final @NotNull AtomicInteger chunkCounter,
                                 final @NotNull String nodeId,
                                 final @NotNull String writeTo,
                                 final long timestamp,
                                 final @NotNull File backupFolder) {
        this.source = source;
        this.result = result;
        this.download = download;
        this.path = path;
        this.eventBus = eventBus;
        this.chunks = chunks;
        this.chunkCounter = chunkCounter;
        this.nodeId = nodeId;
        this.target = new File(writeTo);
        this.timestamp = timestamp;
        this.backupFolder = backupFolder;
    }

    @Override
    public void onSuccess(final @Nullable BackupFileResponse response) {
        if (response == null) {
            result.setException(new CantReadException());
            return;
        }
        if (download != null && download.isCancelled()) {
            result.setException(new CancellationException("Download of " + path + " cancelled"));
            return;
        }
        final boolean first = chunkCounter.get() <= 1;
        try {
            final File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Can not create " + parent);
            }
            try (final FileOutputStream out = new FileOutputStream(target, !first)) {
                out.write(response.getData());
            }
        } catch (final IOException e) {
            result.setException(e);
            return;
        }
        written += response.getData().length;
        if (download != null) {
            download.setOffset(written);
        }
        if (response.getData().length == 0 || chunkCounter.get() >= chunks) {
            result.set(null);
            return;
        }
        Futures.addCallback(source.requestChunk(path, chunkCounter.getAndIncrement(), nodeId), this,
                MoreExecutors.directExecutor());
    }

    @Override
    public void onFailure(final @NotNull Throwable throwable) {
        result.setException(throwable);
    }
}
