/*
 * Handles the reply to a list-files request and drives the whole backup. onSuccess checks every
 * file state, sums the total size and file count, compares them with free disk space, and then
 * starts one download per file through ChunkDownloader. When the downloads finish, ZipCallback
 * packs the directory. The zip path reaches resultFuture after ChunkDownloader.complete has been
 * called with the context id. Cancellation, bad states and low disk space complete resultFuture
 * with null, posting a BackupFailedEvent where one applies, while unexpected errors complete it
 * exceptionally.
 */
package download;

import events.BackupFailedEvent;
import events.BackupStartEvent;

import futures.FutureUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import download_error.NoDiskSpaceException;

import transfer.ChunkDownloader;
import transfer.DownloadContext;

import transfer_status.FileResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ListFilesCallback implements FutureCallback<List<FileResponse>>
{
    /**
     * Bytes to keep free on top of the backup size when checking the target directory's free
     * space.
     */
    private final long reservedSpace;
    private final events.EventBus eventSink;
    private final String directory;
    private final DownloadContext context;
    private final ListeningExecutorService executor;
    private final SettableFuture<String> resultFuture;
    private final ChunkDownloader chunkDownloader;

    public ListFilesCallback(DownloadContext context, SettableFuture<String> resultFuture, String directory, long reservedSpace, events.EventBus eventSink,
                             ListeningExecutorService executor, ChunkDownloader chunkDownloader)
    {
        this.resultFuture = resultFuture;
        this.context = context;
        this.directory = directory;
        this.reservedSpace = reservedSpace;
        this.eventSink = eventSink;
        this.executor = executor;
        this.chunkDownloader = chunkDownloader;
    }

    @Override
    public void onSuccess(@annotations.Nullable List<FileResponse> responseList)
    {
        if (responseList == null)
        {
            // A null list is treated as an error, unlike the other early exits, which complete
            // with null.
            resultFuture.setException(new NullPointerException("Response from list files request is null"));
            return;
        }

        try
        {
            // checkStatuses has already posted the failure event, so only the null result is left
            // to set.
            if (context.isCanceled() || !checkStatuses(responseList))
            {
                this.resultFuture.set(null);
                return;
            }

            final int remainingFiles = reserveSpace(responseList);

            Futures.addCallback(requestFiles(responseList, remainingFiles), new FutureCallback<String>()
            {
                @Override
                public void onSuccess(@annotations.Nullable String path)
                {
                    chunkDownloader.complete(context.getId());
                    // path is null if requestFiles or ZipCallback stopped early, for example on
                    // cancellation.
                    resultFuture.set(path);
                }

                @Override
                public void onFailure(Throwable t)
                {
                    resultFuture.setException(t);
                }
            }, executor);

        }
        catch (NoDiskSpaceException e)
        {
            eventSink.post(new BackupFailedEvent(context.getId(), "Not enough disk space", context.getTraceId()));
            resultFuture.set(null);

        }
        catch (Exception e)
        {
            // Any other exception, including one thrown from checkStatuses, completes the result
            // exceptionally.
            resultFuture.setException(e);
        }
    }

    @Override
    public void onFailure(Throwable t)
    {
        resultFuture.setException(t);
    }

    @VisibleForTesting
    boolean checkStatuses(@annotations.NotNull List<FileResponse> responseList)
    {
        // Stops at the first null or non-GOOD response and posts one BackupFailedEvent for it; an
        // empty list passes.
        for (FileResponse response : responseList)
        {
            if (response == null)
            {
                // A null response has no name, so an empty string takes the place of the file
                // path.
                eventSink.post(new BackupFailedEvent(context.getId(), "Please close popup, reload page and try again.", ""));
                return false;
            }

            final String filePath = response.getName();

            // A null state makes this switch throw NullPointerException, which onSuccess turns
            // into an exceptional result.
            switch (response.getState())
            {
                case GOOD:
                    break;
                case NO_RESPONSE:
                    eventSink.post(new BackupFailedEvent(context.getId(), "Please close popup, reload page and try again.", filePath));
                    return false;
                case NOT_FOUND:
                    eventSink.post(new BackupFailedEvent(context.getId(), "Can not find trace recording files", filePath));
                    return false;
                case CANT_READ:
                    eventSink.post(new BackupFailedEvent(context.getId(), "Can not read files", filePath));
                    return false;
                case NOT_ENOUGH_DISK_SPACE:
                    eventSink.post(new BackupFailedEvent(context.getId(), "Not enough disk space", filePath));
                    return false;
                case CANT_WRITE:
                    eventSink.post(new BackupFailedEvent(context.getId(), "Can not write temporary files", filePath));
                    return false;
            }
        }
        return true;
    }

    /**
     * 1. Necessary disk space for backup will be calculated. If not enough disk space backup will be canceled.
     * 2. The size and number of files of the backup will be published
     *
     * @param responseList : List for remaining files
     * @return remaining files for download
     * @throws NoDiskSpaceException if no disk space for backup
     */
    private int reserveSpace(@annotations.NotNull List<FileResponse> responseList) throws NoDiskSpaceException
    {
        long totalSize = 0;
        int remainingFiles = 0;

        for (FileResponse response : responseList)
        {
            // Each entry of a response's sizes map counts as one file, while getSize adds to the
            // byte total: two responses with 3 and 2 entries and sizes 100 and 50 give 5 files and
            // 150 bytes.
            remainingFiles += response.getSizes().size();
            totalSize += response.getSize();
        }

        context.setTotalSize(totalSize);

        final File file = new File(directory);

        // Only the last path level is created, and a failed mkdir is ignored; a missing directory
        // then reports zero free space, so the check below throws unless the total and the reserve
        // are both zero.
        if (!file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.mkdir();
        }

        // Example: 800 needed plus 200 reserved makes 1000, which exceeds 900 free, so the backup
        // is refused.
        if (((totalSize + reservedSpace) > file.getFreeSpace()))
        {
            // A shared instance is thrown, and onSuccess catches it to post the disk-space event.
            throw NoDiskSpaceException.INSTANCE;
        }

        this.eventSink.post(new BackupStartEvent(context.getId(), totalSize, remainingFiles));

        return remainingFiles;
    }

    /**
     * requests all files and writes them into a zip file
     *
     * @param responseList     - the files from the server with file size, file name ,...
     * @param remainingFiles:  int - the remaining number of files
     * @return future with the path of the zip file, or null
     */
    private ListenableFuture<String> requestFiles(final List<FileResponse> responseList, final int remainingFiles)
    {
        final List<ListenableFuture<Void>> futureList = new ArrayList<>();

        // One counter shared by all downloads, starting at the total file count.
        final AtomicInteger trackFiles = new AtomicInteger(remainingFiles);

        for (FileResponse fileResponse : responseList)
        {
            // On cancellation partway through the loop, the downloads already started are canceled
            // and the result is null, so no zip is written.
            if (!context.isCanceled())
            {
                futureList.add(this.chunkDownloader.download(fileResponse, this.context, trackFiles));
            }
            else
            {
                for (ListenableFuture<Void> future : futureList)
                {
                    future.cancel(true);
                }
                return Futures.immediateFuture(null);
            }
        }

        for (final ListenableFuture<Void> futureResult : futureList)
        {
            // If any download future is not a SettableFuture, the zip step is skipped and the
            // result is null.
            if (!(futureResult instanceof SettableFuture))
            {
                return Futures.immediateFuture(null);
            }
        }

        final ListenableFuture<List<Void>> successfulAsList = FutureUtils.successfulAsList(ImmutableList.copyOf(futureList));

        final SettableFuture<String> result = SettableFuture.create();

        // ZipCallback runs after the combined download future completes and sets result to the zip
        // path.
        Futures.addCallback(FutureUtils.toVoid(successfulAsList), new ZipCallback(this.context, this.directory, result, this.eventSink), executor);

        return result;
    }
}
