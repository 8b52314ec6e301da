/*
 * Final step of a backup. Once the downloads complete, it builds the per-context folder path,
 * prepares that folder, collects its files and writes them into a zip named after the context. The
 * zip path completes resultFuture, or null if the context was canceled; an IOException or an
 * upstream failure completes it exceptionally.
 */
package download;

import annotations.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import transfer.DownloadContext;
import transfer.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("FieldCanBeLocal")
public class ZipCallback implements FutureCallback<Void>
{
    private final events.EventBus eventSink;
    private final String directory;
    private final SettableFuture<String> resultFuture;
    private final DownloadContext context;

    private static final Logger logger = LoggerFactory.getLogger(ZipCallback.class);

    public ZipCallback(DownloadContext context, String directory, SettableFuture<String> resultFuture, events.EventBus eventSink)
    {
        this.context = context;
        this.directory = directory;
        this.resultFuture = resultFuture;
        this.eventSink = eventSink;
    }

    @Override
    public void onSuccess(@Nullable Void isCanceled)
    {
        try
        {
            if (context.isCanceled())
            {
                resultFuture.set(null);
                return;
            }

            // directory is used as a plain prefix, so it must end with a separator: "/tmp/backup/"
            // with id 42 and name trace gives /tmp/backup/42/trace.zip.
            final String fullInfo = this.directory + this.context.getId() + "/";
            final String zipPath = fullInfo + this.context.getName() + ".zip";

            final List<Entry<String, Integer>> res = new ArrayList<>();

            // The three ZipUtils calls run in this order: prepare the folder, collect its files
            // into res, then write res into the zip.
            ZipUtils.prepareDirectory(new File(fullInfo));

            ZipUtils.collectFiles(new File(fullInfo), res, fullInfo);

            ZipUtils.writeZip(zipPath, fullInfo, res, this.eventSink, context);

            this.resultFuture.set(zipPath);
        }
        catch (IOException e)
        {
            logger.debug("Writing zip file at RequestAllFilesFutureCallback failed");
            this.resultFuture.setException(e);
        }
    }

    @Override
    public void onFailure(Throwable t)
    {
        resultFuture.setException(t);
    }
}
