/*
 * Writes the node's retained messages into numbered XML files under a "retained-messages" folder
 * of the export directory, one store page at a time. exportData asks the store to fill the
 * bucketed cache asynchronously. The callback checks the abort flags, hands a copy of the page to
 * writeRetainedMessages, and calls exportData again with the same cache until every bucket reports
 * ended. The XML writer and file stream live in fields across pages, with fileClosed telling
 * whether a file is open, so a page continues the file left by the previous page until it grows
 * past maxFileSize. Each path that completes returnFuture first calls reset() and closes the
 * writers.
 */
package export;

import annotations.NotNull;
import annotations.Nullable;

import app.response.ResponseStatuses;

import app.kind.BucketedCache;
import app.kind.ClusterStateNotifier;

import app.backup2.XmlElementWriter;
import app.backup2.DataExport;

import rows.RetainedMessageRow;

import app.store.AsyncPageStore;

import app.config.ConfigReader;

import backup.wiring.BackupExecutorQualifier;

import shutdown.ShutdownHookRegistry;

import directories.BackupDirectories;

import cluster.dispatch.NodeIdentity;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import retained.RetainedMessage;

import errors.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import scope.ClientScope;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.Qualifier;

import channel.Channel2;

import common.Versioned;

/**
 * The open writer and stream belong to the instance, so the pages of one export are written one
 * after another: the callback starts the next commit only after the current page is written.
 */
@LazySingleton
public class RetainedMessagesExporter extends AbstractDataExport<ImmutableMap<String, Versioned<RetainedMessage>>> {

    private static final Logger LOG = LoggerFactory.getLogger(RetainedMessagesExporter.class);

    @NotNull
    private final AsyncPageStore persistence;
    /**
     * Compared with the current file's length in bytes after each message. A file is closed once
     * its length exceeds this value, so it can end above the limit by up to the size of its last
     * message.
     */
    private final int maxFileSize;
    private final XMLOutputFactory xmlOutputFactory2 = XMLOutputFactory.newInstance();
    /**
     * True while no export file is open. Starting as true makes the first write open a file, and
     * compareAndSet on both the opening and closing side means a file is opened once and closed
     * once.
     */
    @NotNull
    private final AtomicBoolean fileClosed = new AtomicBoolean(true);
    /**
     * Created together with outputStream when a file is opened and replaced for each new file.
     * Neither is cleared after closing, so fileClosed, not null, shows whether they are usable.
     */
    @Nullable
    private XMLStreamWriter xmlWriter;
    @Nullable
    private FileOutputStream outputStream;

    @Inject
    public RetainedMessagesExporter(
            @NotNull final AsyncPageStore persistence,
            @NotNull @Qualifier final ClientScope clientScope,
            @NotNull final ClusterStateNotifier clusterStateNotifier,
            @NotNull final Channel2 eventLog,
            @NotNull final NodeIdentity nodeIdentity,
            @NotNull final BackupDirectories backupDirectories,
            @NotNull final ConfigReader configReader,
            @BackupExecutorQualifier @NotNull final ListeningExecutorService executorService) {
        super(backupDirectories, nodeIdentity, configReader, executorService, clusterStateNotifier, eventLog, clientScope);
        this.persistence = persistence;
        // Read once at construction, so a changed setting applies only to a new instance.
        maxFileSize = configReader.getInt("data-backup.xml.max-file-size");
    }

    /**
     * Handles one page. The cache must be non-null; commitAsync fills it from the store, and the
     * callback decides whether to stop, finish, or start the next page through a recursive call.
     * returnFuture is completed once, by whichever step ends the export.
     */
    @Override
    protected void exportData(@Nullable final BucketedCache<ImmutableMap<String, Versioned<RetainedMessage>>> initialResultToWrite, @NotNull final SettableFuture<DataExport> returnFuture, final long startTime) {

        // The signature allows null, but null is rejected here with a NullPointerException before
        // the store is touched.
        Preconditions.checkNotNull(initialResultToWrite, "The future cursor result must never be null");

        final var backupStorePageFuture = persistence.commitAsync(exportSink, initialResultToWrite);

        // Passing executorService makes the callback, and so the file writing and the next commit
        // call, run on the backup executor.
        Futures.addCallback(backupStorePageFuture, new FutureCallback<Void>() {

            @Override
            public void onSuccess(@Nullable final Void aVoid) {
                // Abort checks run in a fixed order: an exit state already stored in result comes
                // first, then cancellation, shutdown and replication. Each uses
                // closeWritersQuietly, so a close error is only logged and does not replace the
                // abort state.
                if (result.get() != null) {
                    final DataExport exitState = result.get();
                    LOG.debug("Export of retained messages aborted with state: {}.", exitState);
                    reset();
                    closeWritersQuietly();
                    returnFuture.set(exitState);
                    return;
                } else if (cancelled.get()) {
                    LOG.debug("Export of retained messages canceled by administrative action.");
                    reset();
                    closeWritersQuietly();
                    returnFuture.set(DataExport.ABORTED_BY_CANCEL);
                    return;
                } else if (ShutdownHookRegistry.SHUTTING_DOWN.get()) {
                    LOG.debug("Export of retained messages canceled by shut down.");
                    reset();
                    closeWritersQuietly();
                    returnFuture.set(DataExport.ABORTED_BY_SHUTDOWN);
                    return;
                } else if (replicationInProgress.get()) {
                    LOG.debug("Export of retained messages canceled by replication.");
                    reset();
                    closeWritersQuietly();
                    returnFuture.set(DataExport.ABORTED_BY_REPLICATION);
                    return;
                }
                // When allEnded reports every bucket finished, the current page is the last one;
                // it is written and the export completes with the write status. Otherwise the page
                // is written and, on FINISHED, exportData is called again to commit the next page
                // into the same cache. Maps.newHashMap makes a mutable copy because
                // writeRetainedMessages removes each entry it handles, which an ImmutableMap would
                // reject.
                try {
                    /* We reached the end of the changes */
                    if (ResponseStatuses.allEnded(initialResultToWrite.getBuckets())) {
                        //write the last remaining retained messages
                        final var writeExitStatus = writeRetainedMessages(Maps.newHashMap(Objects.requireNonNull(initialResultToWrite.getValue())), false);
                        reset();
                        // The throwing closeWriters is used rather than the quiet variant, so a
                        // failure to finish the file lands in the catch below and fails
                        // returnFuture instead of reporting success.
                        closeWriters();

                        //exit
                        if (writeExitStatus == DataExport.FINISHED) {
                            // Elapsed time is wall-clock milliseconds since startTime; for
                            // example, a startTime of 1000 and a current time of 3500 log 2500ms.
                            LOG.debug("Export of {} retained messages finished successful after {}ms.", exportedCount.get(), (System.currentTimeMillis() - startTime));
                        } else {
                            LOG.debug("Export of retained messages finished with state: {}.", writeExitStatus);
                        }
                        returnFuture.set(writeExitStatus);
                        return;
                    }
                    //write and continue

                    final var writeExitStatus = writeRetainedMessages(Maps.newHashMap(Objects.requireNonNull(initialResultToWrite.getValue())), true);
                    //stop exporting to a file based on the writeRetainedMessage exit state
                    if (writeExitStatus != DataExport.FINISHED) {
                        reset();
                        closeWriters();
                        LOG.debug("Export of retained messages finished with state: {}.", writeExitStatus);
                        returnFuture.set(writeExitStatus);
                        return;
                    }

                    //scheduling commit of the new buckets
                    exportData(initialResultToWrite, returnFuture, startTime);
                } catch (@NotNull final Exception e) {
                    // Any exception from writing, closing or starting the next commit fails
                    // returnFuture. The quiet close may follow a close that already ran;
                    // closeWriters then does nothing, because its compareAndSet only closes an
                    // open file.
                    reset();
                    closeWritersQuietly();
                    returnFuture.setException(e);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // Store failures are reported and passed on as the future's exception rather than
                // mapped to a DataExport state.
                ErrorReporter.report(t);
                reset();
                closeWritersQuietly();
                returnFuture.setException(t);
            }
        }, executorService);
    }

    /**
     * Finishes the current file: it writes a newline and the closing retained-messages tag, closes
     * the writer, then closes the stream. With no file open it does nothing, since only the
     * false-to-true switch of fileClosed enters the block.
     */
    private void closeWriters() throws IOException, XMLStreamException {
        //marks the implication that next invocation of writeRetainedMessages() will create a new file
        if (fileClosed.compareAndSet(false, true)) {
            //close all the writers because we do not need them anymore
            if (xmlWriter != null) {
                xmlWriter.writeCharacters("\n");
                xmlWriter.writeEndElement();
                xmlWriter.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Logs IOException and XMLStreamException instead of throwing, for paths that already have a
     * result to report.
     */
    private void closeWritersQuietly() {
        try {
            closeWriters();
        } catch (final IOException | XMLStreamException e) {
            LOG.error("Could not close retained messages export file: {}", e.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Original Exception: ", e);
            }
        }
    }

    /**
     * Writes the given entries and removes each one from the map as it is handled, so after a size
     * rollover the recursive call sees only unwritten entries. It returns FINISHED when every
     * entry was written or skipped, an abort state when a flag is raised between entries, and
     * EXCEPTIONALLY after any exception. On FINISHED the file is left open, so the next page can
     * append to it.
     */
    @VisibleForTesting
    @NotNull
    DataExport writeRetainedMessages(final @Nullable Map<String, Versioned<RetainedMessage>> retainedMessages, final boolean isRecursive) {
        // Null or empty input returns FINISHED without opening a file, so a page with nothing to
        // export creates no empty file.
        if (retainedMessages == null || retainedMessages.isEmpty()) {
            return DataExport.FINISHED;
        }

        final File exportFolder = new File(exportFile.get(), "retained-messages");
        // File names end in the running exportCount; for example, node id "node1" and count 3 give
        // "node1-retained-messages-3.xml".
        final String currentExportFileName = nodeIdentity.getNodeId() + "-retained-messages-";

        try {
            // A file is opened only when none is open. Its number comes from incrementing
            // exportCount, and exportCount.get() later rebuilds the same name for the size check.
            if (fileClosed.compareAndSet(true, false)) {

                //create the writers and folder
                final int incrementedCount = exportCount.incrementAndGet();
                FileUtils.forceMkdir(exportFolder);

                outputStream = new FileOutputStream(new File(exportFolder, currentExportFileName + incrementedCount + ".xml"));
                xmlWriter = xmlOutputFactory2.createXMLStreamWriter(outputStream);

                //write the header
                xmlWriter.writeStartDocument();
                xmlWriter.writeCharacters("\n");
                xmlWriter.writeStartElement("retained-messages");
                xmlWriter.writeAttribute("hivemq-version", hivemqVersion);
                xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
                xmlWriter.writeCharacters("\n");
            }

            //check again, but below should always be not null
            Preconditions.checkNotNull(outputStream, "The output stream must never be null here");
            // These checks also cover a file opened by an earlier call and kept open.
            Preconditions.checkNotNull(xmlWriter, "The stream writer must never be null here");

            final Iterator<Map.Entry<String, Versioned<RetainedMessage>>> iterator = retainedMessages.entrySet().iterator();
            //write to the stream

            while (iterator.hasNext()) {
                // Flags and free space are checked before each entry, so an abort stops between
                // messages and leaves the file open for exportData to close. Free space is
                // measured on the export directory against diskSpaceThreshold.
                if (result.get() != null) {
                    return result.get();
                } else if (cancelled.get()) {
                    return DataExport.ABORTED_BY_CANCEL;
                } else if (ShutdownHookRegistry.SHUTTING_DOWN.get()) {
                    return DataExport.ABORTED_BY_SHUTDOWN;
                } else if (replicationInProgress.get()) {
                    return DataExport.ABORTED_BY_REPLICATION;
                } else if (exportFile.get().getFreeSpace() < diskSpaceThreshold) {
                    return DataExport.ABORTED_BY_DISK_SPACE;
                }

                final Map.Entry<String, Versioned<RetainedMessage>> entry = iterator.next();
                // The stored message read under the names of the backup file.
                final RetainedMessageRow retainedMessageRow = RetainedMessageRow.of(entry.getValue().getValue());
                // Entries that convert to null or are marked deleted are removed without being
                // written or counted.
                if (retainedMessageRow == null || retainedMessageRow.isDeleted()) {
                    iterator.remove();
                    continue;
                }
                // The map key serves as the topic, and the Versioned timestamp as the message
                // timestamp.
                writeRetainedMessage(Objects.requireNonNull(xmlWriter), retainedMessageRow, entry.getKey(), entry.getValue().getTimestamp());

                //increment exportedCount
                exportedCount.incrementAndGet();
                //remove the read components of the map
                iterator.remove();

                //in case we wrote too much, create a new file
                if (new File(exportFolder, currentExportFileName + exportCount.get() + ".xml").length() > maxFileSize) {
                    //close all the writers because we want to create a new file and thus closeWriters() has to be executed after checking the file length
                    closeWriters();
                    // Rollover: once the file is longer than maxFileSize, it is closed with its
                    // end tag. For example, with maxFileSize 1000 and a length of 1040 after a
                    // message, file 3 is closed. If entries remain, the recursive call opens file
                    // 4 for them; otherwise FINISHED is returned with no file open.
                    if (retainedMessages.isEmpty()) {
                        return DataExport.FINISHED;
                    }
                    // Each rollover within one page adds one level of recursion.
                    return writeRetainedMessages(retainedMessages, isRecursive);
                }
            }

            // Every entry was handled. The file stays open for the next page, or for closeWriters
            // in exportData.
            return DataExport.FINISHED;
        } catch (final Exception e) {
            // Any exception, including the null checks above, leaves the file without its closing
            // tag. fileClosed is set so the next write opens a fresh file, and the writer and
            // stream are closed in separate try blocks, so a failure closing one still lets the
            // other close.
            LOG.error("Could not write retained messages into xml: {}", e.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Original Exception: ", e);
            }
            fileClosed.set(true);
            if (xmlWriter != null && outputStream != null) {
                try {
                    //close the writer and the stream
                    xmlWriter.close();
                } catch (final XMLStreamException writerEx) {
                    LOG.error("Could not close xml stream writer: {}", writerEx.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Original Exception: ", writerEx);
                    }
                }
                try {
                    outputStream.close();
                } catch (final IOException streamEx) {
                    LOG.error("Could not close file output stream: {}", streamEx.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Original Exception: ", streamEx);
                    }
                }
            }
            return DataExport.EXCEPTIONALLY;
        }
    }

    /**
     * Writes one retained-message element at indent 1, with its fields at indent 2. Content type
     * and response topic always go through writeBase64Element.
     */
    private void writeRetainedMessage(@NotNull final XMLStreamWriter xmlWriter, @NotNull final RetainedMessageRow retainedMessageRow,
                                      @NotNull final String topic, final long timestamp) throws XMLStreamException {
        xmlWriter.writeCharacters("\n");
        XmlElementWriter.writeIndent(xmlWriter, 1);
        xmlWriter.writeStartElement("retained-message");
        xmlWriter.writeCharacters("\n");

        // Taken per message, so this value can differ from the exported-at attribute in the file
        // header.
        XmlElementWriter.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 2);
        // The topic-base64 flag is written before the topic, so a reader knows whether the topic
        // must be decoded.
        final boolean isBase64 = XmlElementWriter.needsBase64(topic);
        XmlElementWriter.writeElement(xmlWriter, isBase64, "topic-base64", 2);
        if (isBase64) {
            XmlElementWriter.writeBase64Element(xmlWriter, topic, "topic", 2);
        } else {
            XmlElementWriter.writeElement(xmlWriter, topic, "topic", 2);
        }
        XmlElementWriter.writeElement(xmlWriter, timestamp, "timestamp", 2);
        XmlElementWriter.writeElement(xmlWriter, retainedMessageRow.getMessage(), "message", 2);
        XmlElementWriter.writeElement(xmlWriter, retainedMessageRow.getQos().getCode(), "qos", 2);
        XmlElementWriter.writeElement(xmlWriter, retainedMessageRow.getMessageExpiryInterval(), "message-expiry-interval", 2);
        XmlElementWriter.writeBase64Element(xmlWriter, retainedMessageRow.getContentType(), "content-type", 2);
        XmlElementWriter.writeBase64Element(xmlWriter, retainedMessageRow.getResponseTopic(), "response-topic", 2);
        XmlElementWriter.writeElement(xmlWriter, retainedMessageRow.getCorrelationData(), "correlation-data", 2);
        // A missing payload format indicator is passed on as null rather than as a code.
        XmlElementWriter.writeElement(xmlWriter, retainedMessageRow.getPayloadFormatIndicator() != null ? retainedMessageRow.getPayloadFormatIndicator().getCode() : null, "payload-format-indicator", 2);
        XmlElementWriter.writeElement(xmlWriter, retainedMessageRow.getUserProperties(), 2);
        XmlElementWriter.writeIndent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
    }
}
