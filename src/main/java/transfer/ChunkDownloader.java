/*
 * Starts the chunked download of one node's listed files into a folder for the download, and later
 * deletes the downloaded files. download creates the folder directory + download id + node name
 * and looks up that node's ChunkClient. It requests chunk 0 of the first listed file and passes
 * the rest of the work to a ChunkCallback run on the executor: the remaining entries, the chunk
 * counter, the result future and the shared remaining-file counter. complete deletes everything
 * except zip files from a download's folder.
 */
package transfer;

import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import download.ChunkCallback;
import events.EventBus;
import org.apache.commons.io.FileUtils;
import transfer_status.FileResponse;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Downloads the files one node listed, chunk by chunk, into directory/&lt;download id&gt;/&lt;node&gt;/.
 */
public class ChunkDownloader {

    private final String directory;
    private final EventBus eventSink;
    private final ListeningExecutorService executor;
    private final Function<String, ChunkClient> clients;

    /**
     * @param directory ends with a separator
     * @param clients   the chunk client of a node, by node id
     */
    public ChunkDownloader(final String directory, final EventBus eventSink, final ListeningExecutorService executor,
                           final Function<String, ChunkClient> clients) {
        this.directory = directory;
        this.eventSink = eventSink;
        this.executor = executor;
        this.clients = clients;
    }

    /**
     * @return a future that is set once all files of the response are written
     */
    public ListenableFuture<Void> download(final FileResponse response, final DownloadContext context,
                                           final AtomicInteger remainingFiles) {
        final SettableFuture<Void> result = SettableFuture.create();
        final UnmodifiableIterator<Map.Entry<String, Integer>> entries = response.getSizes().entrySet().iterator();
        // A response that lists no files completes at once, without creating a folder or
        // contacting the node.
        if (!entries.hasNext()) {
            result.set(null);
            return result;
        }
        // The download id is appended to directory by string concatenation, which is why directory
        // must end with a separator; for example, downloads/ with id 7 and node n1 gives
        // downloads/7/n1.
        final File destDir = new File(directory + context.getId(), response.getName());
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            result.setException(new IllegalStateException("Can not create " + destDir));
            return result;
        }
        final ChunkClient client = clients.apply(response.getName());
        final Map.Entry<String, Integer> first = entries.next();
        // getAndIncrement sends index 0 with the first request and leaves the counter at 1 when it
        // is passed to the callback.
        final AtomicInteger chunkIndex = new AtomicInteger();
        final ListenableFuture<byte[]> chunk = client.requestChunk(first.getKey(), chunkIndex.getAndIncrement(), context.getTraceId());
        Futures.addCallback(chunk, new ChunkCallback(chunkIndex, first.getValue(), context, entries, first,
                destDir.getPath(), first.getKey(), context.getTraceId(), result, remainingFiles, eventSink, executor, client), executor);
        return result;
    }

    /**
     * Deletes the downloaded files of a finished download; its zip stays.
     */
    public void complete(final String downloadId) {
        // listFiles returns null when the folder is missing or cannot be read, so completing a
        // download that has no folder does nothing.
        final File[] files = new File(directory + downloadId).listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            // Only direct children are checked; deleteQuietly removes a node subfolder together
            // with its contents, while zip files in the download folder stay.
            if (!file.getName().endsWith(".zip")) {
                FileUtils.deleteQuietly(file);
            }
        }
    }
}
