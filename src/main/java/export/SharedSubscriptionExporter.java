/*
 * Writes each non-empty shared subscription queue to its own XML file under a
 * "shared-subscriptions" folder of the export directory. exportData walks the queue keys returned
 * by collectAddresses and checks the abort flags and free disk space before each queue. It then
 * reads the queue's entries with listEntriesNow and passes them to writeSharedSubscription, which
 * opens, fills and closes one file per call. No writer state is kept between calls, and the whole
 * export runs synchronously inside exportData. Each path that completes returnFutureResult first
 * calls reset().
 */
package export;

import annotations.NotNull;
import annotations.Nullable;

import app.kind.BucketedCache;
import app.kind.ClusterStateNotifier;

import app.backup2.XmlElementWriter;
import app.backup2.DataExport;

import app.clientqueue.AsyncEntryStore;
import app.clientqueue.ClientQueueService;
import app.clientqueue.GroupEntry;

import backup.wiring.BackupExecutorQualifier;

import shutdown.ShutdownHookRegistry;

import directories.BackupDirectories;

import app.config.ConfigReader;

import cluster.dispatch.NodeIdentity;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import publish.PublishMessage;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import scope.ClientScope;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.Qualifier;

import channel.Channel2;

/**
 * Uses Void as the cache type because queue data is read directly from queueService rather than
 * paged through a cache.
 */
@LazySingleton
public class SharedSubscriptionExporter extends AbstractDataExport<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(SharedSubscriptionExporter.class);

    @NotNull
    private final AsyncEntryStore queueService;


    @Inject
    public SharedSubscriptionExporter(@NotNull final AsyncEntryStore queueService,
                                      @NotNull final ClusterStateNotifier clusterStateNotifier,
                                      @NotNull final Channel2 eventLog,
                                      @NotNull final BackupDirectories backupDirectories,
                                      @Qualifier @NotNull final ClientScope clientScope,
                                      @NotNull final NodeIdentity nodeIdentity,
                                      @BackupExecutorQualifier @NotNull final ListeningExecutorService executorService,
                                      @NotNull final ConfigReader configReader) {
        super(backupDirectories, nodeIdentity, configReader, executorService, clusterStateNotifier, eventLog, clientScope);
        this.queueService = queueService;
    }

    /**
     * initialResultToWrite is not read. The export ends when the key loop ends, or on the first
     * abort or non-FINISHED write; a thrown exception fails returnFutureResult instead.
     */
    @Override
    protected void exportData(@Nullable final BucketedCache<Void> initialResultToWrite, @NotNull final SettableFuture<DataExport> returnFutureResult, final long startTime) {

        try {

            // Numbers only the files actually written, since empty queues skip the write call that
            // advances it. For example, queues A (empty), B and C give files ending in 0 for B and
            // 1 for C.
            int counter = 0;
            for (final ClientQueueService.QueueKey queueId : queueService.collectAddresses(exportSink, true)) {

                // Checked before each queue in this order: a stored result, cancellation,
                // shutdown, replication, then free space on the export directory below
                // diskSpaceThreshold.
                if (result.get() != null) {
                    final DataExport exitState = result.get();
                    LOG.debug("Export of shared subscription queues aborted with state: {}.", exitState);
                    reset();
                    returnFutureResult.set(exitState);
                    return;
                } else if (cancelled.get()) {
                    LOG.debug("Export of shared subscription queues canceled by administrative action.");
                    reset();
                    returnFutureResult.set(DataExport.ABORTED_BY_CANCEL);
                    return;
                } else if (ShutdownHookRegistry.SHUTTING_DOWN.get()) {
                    LOG.debug("Export of shared subscription queues canceled by shut down.");
                    reset();
                    returnFutureResult.set(DataExport.ABORTED_BY_SHUTDOWN);
                    return;
                } else if (replicationInProgress.get()) {
                    LOG.debug("Export of shared subscription queues canceled by replication.");
                    reset();
                    returnFutureResult.set(DataExport.ABORTED_BY_REPLICATION);
                    return;
                } else if (exportFile.get().getFreeSpace() < diskSpaceThreshold) {
                    LOG.debug("Export of shared subscription queues canceled because not enough disk space left.");
                    reset();
                    returnFutureResult.set(DataExport.ABORTED_BY_DISK_SPACE);
                    return;
                }

                // Entries are fetched per queue using the key's shared flag, so only one queue's
                // list is held at a time.
                final List<GroupEntry> queuedMessages = queueService.listEntriesNow(queueId.getQueueId(), queueId.isShared());
                if (queuedMessages.isEmpty()) {
                    // skip writing file if no messages
                    continue;
                }

                // counter++ passes the current value and advances it even if the write fails, but
                // a failed write ends the export anyway.
                final DataExport writeExitStatus = writeSharedSubscription(counter++, queueId.getQueueId(), queuedMessages);
                if (writeExitStatus != DataExport.FINISHED) {
                    reset();
                    LOG.debug("Export of shared subscription queues finished with state: {}.", writeExitStatus);
                    returnFutureResult.set(writeExitStatus);
                    return;
                }
            }

            // exportedCount here counts written files, one per non-empty queue.
            reset();
            LOG.debug("Export of {} shared subscription queues finished successful after {}ms.", exportedCount.get(), (System.currentTimeMillis() - startTime));
            returnFutureResult.set(DataExport.FINISHED);

        } catch (final Exception e) {
            // Runtime exceptions from the store or from writing, which writeSharedSubscription
            // does not catch, end up here.
            reset();
            returnFutureResult.setException(e);
        }

    }

    /**
     * Writes one queue into its own file and returns FINISHED, an abort state, or EXCEPTIONALLY on
     * an IOException or XMLStreamException. An empty list writes nothing, and an existing file
     * with the same name is overwritten.
     */
    @VisibleForTesting
    @NotNull
    DataExport writeSharedSubscription(final int counter, @NotNull final String sharedSubscription, @NotNull final List<GroupEntry> queuedMessages) {

        if (queuedMessages.isEmpty()) {
            return DataExport.FINISHED;
        }

        // These checks repeat the caller's, so direct calls also honour aborts; free space is not
        // checked here.
        try {
            if (result.get() != null) {
                return result.get();
            } else if (cancelled.get()) {
                return DataExport.ABORTED_BY_CANCEL;
            } else if (ShutdownHookRegistry.SHUTTING_DOWN.get()) {
                return DataExport.ABORTED_BY_SHUTDOWN;
            } else if (replicationInProgress.get()) {
                return DataExport.ABORTED_BY_REPLICATION;
            }

            final File exportFolder = new File(exportFile.get(), "shared-subscriptions");
            FileUtils.forceMkdir(exportFolder);

            // The stream is closed by try-with-resources because XMLStreamWriter.close does not
            // close the underlying stream. For example, node "node1" with counter 0 writes
            // "node1-shared-subscriptions-0.xml".
            try (FileOutputStream outputStream = new FileOutputStream(new File(exportFolder, nodeIdentity.getNodeId() + "-shared-subscriptions-" + counter + ".xml"))) {

                final XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream);

                try {
                    //write header
                    xmlWriter.writeStartDocument();
                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeStartElement("shared-subscription");
                    // The subscription id goes into an attribute, Base64-encoded from its UTF-8
                    // bytes when needsBase64 says so. A companion attribute tells a reader which
                    // form was used.
                    final boolean isBase64 = XmlElementWriter.needsBase64(sharedSubscription);
                    xmlWriter.writeAttribute("shared-subscription-id-base64", String.valueOf(isBase64));
                    if (isBase64) {
                        xmlWriter.writeAttribute("shared-subscription-id", XmlElementWriter.BASE64.encode(sharedSubscription.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        xmlWriter.writeAttribute("shared-subscription-id", sharedSubscription);
                    }
                    xmlWriter.writeAttribute("hivemq-version", hivemqVersion);
                    xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeCharacters("\n");

                    writeQueuedMessages(xmlWriter, queuedMessages);

                    //end
                    xmlWriter.writeEndElement();
                } finally {
                    // Closes the writer even when writing throws, before the stream is closed.
                    xmlWriter.close();
                }
            }

            // Counted only after the file has been written and closed without error.
            exportedCount.incrementAndGet();
        } catch (final IOException | XMLStreamException e) {
            // A partly written file stays on disk; the caller turns EXCEPTIONALLY into the
            // export's result.
            LOG.error("Could not write shared subscriptions into xml because: {}", e.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Original Exception: ", e);
            }
            return DataExport.EXCEPTIONALLY;
        }

        return DataExport.FINISHED;
    }

    /**
     * Wraps the entries in a queued-messages element at indent 1. Entries whose backend is not a
     * PublishMessage are skipped, so the element can end up empty.
     */
    private void writeQueuedMessages(@NotNull final XMLStreamWriter xmlWriter, @NotNull final List<GroupEntry> queuedMessages) throws XMLStreamException {

        if (queuedMessages.isEmpty()) {
            return;
        }

        XmlElementWriter.writeIndent(xmlWriter, 1);
        xmlWriter.writeStartElement("queued-messages");
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");

        for (final GroupEntry entry : queuedMessages) {
            final Backend backend = entry.getBackend();
            if (backend instanceof PublishMessage) {
                writeQueuedMessage(xmlWriter, (PublishMessage) backend, entry.isCached());
            }

        }

        XmlElementWriter.writeIndent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    private void writeQueuedMessage(@NotNull final XMLStreamWriter xmlWriter, @NotNull final PublishMessage message,
                                    final boolean isCached) throws XMLStreamException {

        // Writes one queued-message at indent 2, with its fields at indent 3. The type is always
        // the publish type, packet-id is always 0, and from-retained-message takes the entry's
        // cached flag.
        XmlElementWriter.writeIndent(xmlWriter, 2);
        xmlWriter.writeStartElement("queued-message");
        xmlWriter.writeCharacters("\n");

        XmlElementWriter.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        XmlElementWriter.writeElement(xmlWriter, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
        XmlElementWriter.writeElement(xmlWriter, 0, "packet-id", 3);
        XmlElementWriter.writeElement(xmlWriter, isCached, "from-retained-message", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getPublishId(), "publish-id", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getClusterId(), "cluster-id", 3);
        // topic-base64 is written before the topic, so a reader knows whether to decode it.
        final boolean isBase64 = XmlElementWriter.needsBase64(message.getTopic());
        XmlElementWriter.writeElement(xmlWriter, isBase64, "topic-base64", 3);
        if (isBase64) {
            XmlElementWriter.writeBase64Element(xmlWriter, message.getTopic(), "topic", 3);
        } else {
            XmlElementWriter.writeElement(xmlWriter, message.getTopic(), "topic", 3);
        }
        XmlElementWriter.writeBase64Element(xmlWriter, message.getResponseTopic(), "response-topic", 3);
        XmlElementWriter.writeBase64Element(xmlWriter, message.getContentType(), "content-type", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getMessage(), "message", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getCorrelationData(), "correlation-data", 3);
        XmlElementWriter.writeElement(xmlWriter, message.isRetain(), "retained", 3);
        XmlElementWriter.writeElement(xmlWriter, message.isDuplicateDelivery(), "duplicate-delivery", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getTimestamp(), "timestamp", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getQos().getCode(), "qos", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getMessageExpiryInterval(), "message-expiry-interval", 3);
        // null is written when the message has no payload format indicator.
        XmlElementWriter.writeElement(xmlWriter, message.getPayloadFormatIndicator() != null ? message.getPayloadFormatIndicator().getCode() : null, "payload-format-indicator", 3);
        XmlElementWriter.writeElement(xmlWriter, message.getUserProperties(), 3);
        // User properties and subscription identifiers use writeElement overloads that take no
        // element name.
        XmlElementWriter.writeElement(xmlWriter, message.getSubscriptionIdentifiers(), 3);

        XmlElementWriter.writeIndent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }
}
