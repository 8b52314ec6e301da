package download;

import app.chunks.ChunkStore;
import app.response.AsyncRequest;
import app.tracing.TraceChunkRequest;
import app.tracing.TraceCleanUpChunkRequest;
import app.tracing.TraceFileListRequest;
import app.tracing.recording.FileTraceRecording;
import channel.Channel2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import download_error.CantReadException;
import downloads.DownloadRegistry;
import events.EventBus;
import transfer.ChunkClient;
import transfer.ChunkDownloader;
import transfer.DownloadContext;
import tracing2.TraceRecordingListFilesCallback;
import transfer_status.FileResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pulls the trace files of a recording from every node of the cluster into one zip: lists the
 * files of the recording on each node, downloads them chunk by chunk into directory/&lt;download id&gt;/&lt;node&gt;/ and zips that folder into
 * &lt;recording&gt;.zip there.
 */
public class DownloadService implements DownloadRegistry {

    private final ChunkStore chunkStore;
    private final Channel2 channel;
    private final String localNode;
    private final String directory;
    private final long reservedSpace;
    private final EventBus eventBus;
    private final ListeningExecutorService executor;
    private final ChunkDownloader chunkDownloader;
    private final Map<String, DownloadContext> downloads = new ConcurrentHashMap<>();
    private final Map<String, Boolean> downloading = new ConcurrentHashMap<>();

    /**
     * @param directory ends with a separator
     */
    public DownloadService(final ChunkStore chunkStore, final Channel2 channel, final String localNode, final String directory,
                           final long reservedSpace, final EventBus eventBus, final ListeningExecutorService executor) {
        this.chunkStore = chunkStore;
        this.channel = channel;
        this.localNode = localNode;
        this.directory = directory;
        this.reservedSpace = reservedSpace;
        this.eventBus = eventBus;
        this.executor = executor;
        this.chunkDownloader = new ChunkDownloader(directory, eventBus, executor, this::chunkClient);
    }

    /**
     * @return the path of the zip, or null when the download was cancelled or failed (a
     * BackupFailedEvent tells why)
     */
    public ListenableFuture<String> zip(final String recordingName, final String downloadId) {
        final DownloadContext context = new DownloadContext(downloadId, recordingName, recordingName);
        downloads.put(downloadId, context);
        final SettableFuture<String> result = SettableFuture.create();
        result.addListener(() -> downloads.remove(downloadId), MoreExecutors.directExecutor());
        Futures.addCallback(listFiles(recordingName),
                new ListFilesCallback(context, result, directory, reservedSpace, eventBus, executor, chunkDownloader), executor);
        return result;
    }

    /**
     * Deletes the files of the recording on every node, as {@link #zip} lists them, each through
     * the node's clean-up request (this node's too).
     */
    public ListenableFuture<List<Boolean>> delete(final String recordingName) {
        return Futures.transformAsync(listFiles(recordingName), answers -> {
            final List<ListenableFuture<Boolean>> deleted = new ArrayList<>();
            for (final FileResponse answer : answers) {
                if (answer == null) {
                    continue;
                }
                for (final String fileName : answer.getSizes().keySet()) {
                    deleted.add(channel.send(new TraceCleanUpChunkRequest(fileName), answer.getName(), Boolean.class)
                            .execute(new AsyncRequest<Boolean, TraceCleanUpChunkRequest>() {
                            }));
                }
            }
            return Futures.allAsList(deleted);
        }, executor);
    }

    public void cancel(final String downloadId) {
        final DownloadContext context = downloads.get(downloadId);
        if (context != null) {
            context.cancel();
        }
    }

    @Override
    public void setDownloading(final String downloadId, final boolean isDownloading) {
        downloading.put(downloadId, isDownloading);
    }

    /**
     * Asks every node for the files of the recording; this node reads its own. A node that fails
     * to answer gives a null entry.
     */
    private ListenableFuture<List<FileResponse>> listFiles(final String recordingName) {
        final List<ListenableFuture<FileResponse>> answers = new ArrayList<>();
        for (final String node : channel.getNodes()) {
            if (node.equals(localNode)) {
                answers.add(Futures.immediateFuture(chunkStore.listFiles(FileTraceRecording.RECORDINGS_DIR, recordingName,
                        new AtomicBoolean(false))));
            } else {
                answers.add(channel.send(new TraceFileListRequest(FileTraceRecording.RECORDINGS_DIR, recordingName), node,
                        FileResponse.class).execute(new TraceRecordingListFilesCallback()));
            }
        }
        return Futures.successfulAsList(answers);
    }

    private ChunkClient chunkClient(final String node) {
        if (!node.equals(localNode)) {
            return (fileName, chunkIndex, traceId) -> channel.send(new TraceChunkRequest(fileName, chunkIndex), node,
                    byte[].class).execute(new AsyncRequest<byte[], TraceChunkRequest>() {
            });
        }
        return (fileName, chunkIndex, traceId) -> {
            try {
                return Futures.immediateFuture(chunkStore.readChunk(fileName, chunkIndex));
            } catch (final CantReadException e) {
                return Futures.immediateFailedFuture(e);
            }
        };
    }
}
