/*
 * Downloads a sequence of files chunk by chunk and appends each chunk to a local file. Each
 * callback handles one chunk result and then creates a fresh callback for the next request, so
 * each chain has one request in flight at a time. All callbacks in a chain share the chunk
 * counter, the entry iterator, the remaining-file counter and the result future. The future is set
 * after the last chunk of the last file is written, or as soon as a step stops the chain.
 */
package download;

import annotations.NotNull;

import events.BackupFailedEvent;
import events.FilesRemainingEvent;

import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import transfer.ChunkClient;
import transfer.DownloadContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkCallback implements FutureCallback<byte[]>
{

    private static final Logger logger = LoggerFactory.getLogger(ChunkCallback.class);

    private final ChunkClient chunkClient;
    private final ListeningExecutorService executor;
    private final events.EventBus eventSink;
    private final AtomicInteger remainingFiles;
    private final SettableFuture<Void> resultFuture;
    private final Map.Entry<String, Integer> entry;
    private final DownloadContext context;
    private final String destDir;
    private final String traceId;
    private int count;
    private String fileName;
    /**
     * Shared by every callback of the chain; it holds the index of the next chunk to request,
     * because each request uses getAndIncrement.
     */
    private final AtomicInteger chunkIndex;
    /**
     * Shared iterator of file name to chunk count; advancing it moves the whole chain on to the
     * next file.
     */
    private final UnmodifiableIterator<Map.Entry<String, Integer>> entries;

    public ChunkCallback(AtomicInteger chunkIndex, int count, DownloadContext context, UnmodifiableIterator<Map.Entry<String, Integer>> entries,
                         Map.Entry<String, Integer> entry, String destDir, String fileName, String traceId, SettableFuture<Void> resultFuture, AtomicInteger remainingFiles,
                         events.EventBus eventSink, ListeningExecutorService executor, ChunkClient chunkClient)
    {
        this.chunkIndex = chunkIndex;
        this.count = count;
        this.context = context;
        this.entries = entries;
        this.entry = entry;
        this.destDir = destDir;
        this.fileName = fileName;
        this.traceId = traceId;
        this.resultFuture = resultFuture;
        this.remainingFiles = remainingFiles;
        this.eventSink = eventSink;
        this.executor = executor;
        this.chunkClient = chunkClient;
    }

    @Override
    public void onSuccess(@annotations.Nullable byte[] content)
    {
        // A null chunk posts a failure event, yet the result future still completes normally with
        // null.
        if (content == null)
        {
            eventSink.post(new BackupFailedEvent(context.getId(), "Can not read files", traceId));
            resultFuture.set(null);
            return;
        }

        if (context.isCanceled())
        {
            resultFuture.set(null);
            return;
        }

        // The last path segment becomes the local file name: on Unix "logs/a/trace.bin" splits
        // into logs, a and trace.bin, so the chunks go to destDir/trace.bin.
        final String[] directories;

        // String.split takes a regex, so the Windows backslash must be escaped; the separator on
        // other platforms is used as is.
        if (File.separatorChar == '\\')
        {
            directories = this.fileName.split("\\\\");
        }
        else
        {
            directories = this.fileName.split(File.separator);
        }

        //write chunk from download
        final boolean isWritten = writeChunk(content, directories[directories.length - 1]);

        // writeChunk has already posted its own failure event, so the chain only needs to stop
        // with a null result.
        if (!isWritten)
        {
            resultFuture.set(null);
            return;
        }

        // chunkIndex already points past the last requested chunk: with count 3, it holds 3 after
        // chunk 2 arrives, so that file is finished.
        if (chunkIndex.get() < count)
        {
            requestNextChunk();
        }
        else
        {
            if (entries.hasNext())
            {
                nextFile();
            }
            else
            {
                resultFuture.set(null);
            }
        }
    }

    private void requestNextChunk()
    {
        // getAndIncrement sends the current index and advances the shared counter in one step.
        final ListenableFuture<byte[]> future = this.chunkClient.requestChunk(this.fileName, this.chunkIndex.getAndIncrement(), traceId);

        Futures.addCallback(future, new ChunkCallback(this.chunkIndex, this.count, this.context, this.entries, this.entry,
                this.destDir, this.fileName, this.traceId, resultFuture, this.remainingFiles, this.eventSink, this.executor, this.chunkClient), this.executor);
    }

    private void nextFile()
    {
        final Map.Entry<String, Integer> nextEntry = entries.next();
        // The chunk counter restarts at zero, and count and fileName are reassigned before the
        // next callback copies them.
        this.chunkIndex.set(0);
        this.count = nextEntry.getValue();
        this.fileName = nextEntry.getKey();
        // Each file reached through nextFile lowers the shared remaining-file counter by one
        // before its first chunk is requested.
        this.eventSink.post(new FilesRemainingEvent(context.getId(), this.remainingFiles.decrementAndGet()));

        final ListenableFuture<byte[]> futureContent = this.chunkClient.requestChunk(fileName, this.chunkIndex.getAndIncrement(), traceId);

        Futures.addCallback(futureContent, new ChunkCallback(this.chunkIndex, this.count, this.context, this.entries, nextEntry,
                this.destDir, this.fileName, this.traceId, resultFuture, this.remainingFiles, this.eventSink, this.executor, this.chunkClient), this.executor);
    }

    @Override
    public void onFailure(Throwable t)
    {
        // A failed chunk request ends the chain exceptionally, and no later chunks or files are
        // requested.
        resultFuture.setException(t);
    }

    private boolean writeChunk(@NotNull byte[] content, String fileName)
    {
        // Append mode makes successive chunks join in request order; the stream is closed after
        // every chunk.
        try (FileOutputStream output = new FileOutputStream((this.destDir + File.separator + fileName), true))
        {
            output.write(content);
            return true;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own message.
            eventSink.post(new BackupFailedEvent(this.context.getId(), "Can not find trace recording files", traceId));
            logger.debug("File not found: ", e);
            return false;
        }
        catch (IOException e)
        {
            eventSink.post(new BackupFailedEvent(this.context.getId(), "Can not write temporary files", traceId));
            logger.debug("IOException at chunk request callback: ", e);
            return false;
        }
    }
}
