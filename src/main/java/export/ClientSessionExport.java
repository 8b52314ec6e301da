/*
 * Exports client sessions as one XML file per session with a non-zero expiry interval, written
 * into a "client-sessions" folder of the backup location. exportData reads one batch through the
 * bucketed cursor. It writes the batch with exportSessions and then either completes the caller's
 * future or calls itself again for the next batch. Each file's root element carries the session's
 * attributes, followed by optional subscription, queued message and attribute sections, each read
 * from its own store by client id. The inherited stop flags, the global shutdown flag and a
 * free-space check are polled after every batch read and before every session, so a run can end
 * partway through a batch.
 */
package export;

import annotations.NotNull;
import annotations.Nullable;

import persistence.api.AttributeStore;

import app.backup2.DataExport;
import app.backup2.XmlElementWriter;

import buckets.BucketRouter;

import channel.Channel2;

import app.clientqueue.AsyncEntryStore;
import app.clientqueue.GroupEntry;

import clientsession.AttributeValue;

import app.kind.BucketedCache;
import app.kind.ClusterStateNotifier;

import app.collect.ElementSetHolder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.config.ConfigReader;

import directories.BackupDirectories;

import errors.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import app.keyindex.PrimaryKey;
import app.keyindex.Record;

import cluster.dispatch.NodeIdentity;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.binding.ClientSessionStore;
import app.binding.SubscriptionStore;

import publish.PublishMessage;

import pubrel.PubrelPacket;

import qualifiers.Qualifier;

import app.response.ResponseStatuses;

import scope.ClientScope;

import shutdown.ShutdownHookRegistry;

import common.Versioned;

import subscription.Subscription;

import backup.wiring.BackupExecutorQualifier;

/**
 * Cursor values map client ids to versioned session values. For a disconnected session, the
 * version is written as its disconnected-since attribute.
 */
@LazySingleton
public class ClientSessionExport extends AbstractDataExport<ImmutableMap<String, Versioned<AttributeValue>>> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionExport.class);

    @NotNull
    private final ClientSessionStore clientSessionStore;
    @NotNull
    private final AsyncEntryStore queuedMessageStore;
    @NotNull
    private final SubscriptionStore subscriptionStore;
    @NotNull
    private final AttributeStore clientAttributeStore;

    /**
     * Used to compute a client id's bucket when looking up its attributes; it is read from the
     * same key that sizes the client session cursor.
     */
    private final int bucketCount;

    // region Constructor

    @Inject
    public ClientSessionExport(@NotNull final ClientSessionStore clientSessionStore,
                               @NotNull final AsyncEntryStore queuedMessageStore,
                               @NotNull final SubscriptionStore subscriptionStore,
                               @NotNull final AttributeStore clientAttributeStore,
                               @NotNull final ClusterStateNotifier clusterStateNotifier,
                               @NotNull final Channel2 persistenceAccessor,
                               @NotNull final BackupDirectories backupDirectories,
                               @Qualifier @NotNull final ClientScope clientScope,
                               @NotNull final NodeIdentity nodeIdentity,
                               @BackupExecutorQualifier @NotNull final ListeningExecutorService executorService,
                               @NotNull final ConfigReader configurationService) {
        super(backupDirectories, nodeIdentity, configurationService, executorService, clusterStateNotifier, persistenceAccessor, clientScope);
        this.clientSessionStore = clientSessionStore;
        this.queuedMessageStore = queuedMessageStore;
        this.subscriptionStore = subscriptionStore;
        this.clientAttributeStore = clientAttributeStore;
        this.bucketCount = configurationService.getInt("persistence.bucket.count");
    }

    // endregion

    // region AbstractDataExport methods

    @Override
    protected void exportData(@Nullable final BucketedCache<ImmutableMap<String, Versioned<AttributeValue>>> clientSessionsBucketedCache,
        @NotNull final SettableFuture<DataExport> future,
        final long startTime) {

        // This exporter always needs a cursor; the null passed for shared subscriptions would fail
        // here.
        Preconditions.checkNotNull(clientSessionsBucketedCache, "The future cursor result must never be null");

        // Reads the next batch asynchronously. Afterwards the batch is taken from the cursor's
        // value, and the cursor's bucket states decide whether more reads follow.
        final ListenableFuture<Void> clientSessionEntries =
                clientSessionStore.readClientSessions(exportSink, clientSessionsBucketedCache);

        Futures.addCallback(clientSessionEntries, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Void ignore) {
                // Stop checks in order of precedence: an external result, then cancel, then
                // shutdown, then replication. Each one resets and completes the future with its
                // own state.
                if (result.get() != null) {
                    final DataExport state = result.get();
                    logger.debug("Export of client sessions aborted with state: {}.", state);
                    reset();
                    future.set(state);
                    return;
                }
                if (cancelled.get()) {
                    logger.debug("Export of client sessions canceled by administrative action.");
                    reset();
                    future.set(DataExport.ABORTED_BY_CANCEL);
                    return;
                }
                if (ShutdownHookRegistry.SHUTTING_DOWN.get()) {
                    logger.debug("Export of client sessions canceled by shut down.");
                    reset();
                    future.set(DataExport.ABORTED_BY_SHUTDOWN);
                    return;
                }
                if (replicationInProgress.get()) {
                    logger.debug("Export of client sessions canceled by replication.");
                    reset();
                    future.set(DataExport.ABORTED_BY_REPLICATION);
                    return;
                }

                try {
                    // Copies the batch into a new map. A null value throws here, and the catch
                    // below turns it into an exceptional completion.
                    final Map<String, Versioned<AttributeValue>> sessions = Maps.newHashMap(Objects.requireNonNull(clientSessionsBucketedCache.getValue()));

                    final DataExport result = exportSessions(sessions);

                    // Three outcomes. If all buckets have ended, the run completes with the batch
                    // result. If buckets remain but the batch did not finish, the run stops early
                    // with that state. Otherwise the same cursor and future go to the next
                    // exportData call.
                    if (ResponseStatuses.allEnded(clientSessionsBucketedCache.getBuckets())) {
                        reset();
                        if (result == DataExport.FINISHED) {
                            logger.debug("Export of {} client sessions finished successful after {}ms.",
                                    exportedCount.get(), (System.currentTimeMillis() - startTime));
                        } else {
                            logger.debug("Export of client sessions finished with state: {}.", result);
                        }
                        future.set(result);
                    } else if (result != DataExport.FINISHED) {
                        reset();
                        logger.debug("Export of client sessions finished with state: {}.", result);
                        future.set(result);
                    } else {
                        // continue with the next batch of the cursor
                        exportData(clientSessionsBucketedCache, future, startTime);
                    }
                } catch (final @NotNull Exception e) {
                    // Any exception from copying or writing ends the run and fails the caller's
                    // future.
                    reset();
                    future.setException(e);
                }

            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // A failed store read is reported, the run is released, and the failure is passed
                // to the caller.
                ErrorReporter.report(throwable);
                reset();
                future.setException(throwable);
            }
        }, executorService);
    }

    /**
     * Writes every client session with a session expiry interval other than 0 into its own file
     * in the folder "client-sessions" of the export location:
     * <p>
     * <pre><code>
     *  backup_folder/client-sessions/node-clientId-X.xml
     * </code></pre>
     * <p>
     * * backup_folder: the export location
     * * node: id of this node
     * * clientId: the client id, characters that are no identifier parts replaced by '-'
     * * X: index that keeps the file name unique
     */
    @VisibleForTesting
    @NotNull
    DataExport exportSessions(@Nullable final Map<String, Versioned<AttributeValue>> sessions) {

        // An empty or null batch counts as FINISHED, so the cursor keeps advancing over buckets
        // with no sessions.
        if (sessions == null || sessions.isEmpty()) {
            return DataExport.FINISHED;
        }
        try {
            for (final Map.Entry<String, Versioned<AttributeValue>> entry : sessions.entrySet()) {
                // Checked before each session, so a stop partway through a batch returns at once;
                // files already written stay on disk and stay counted.
                if (result.get() != null) {
                    return result.get();
                }
                if (cancelled.get()) {
                    return DataExport.ABORTED_BY_CANCEL;
                }
                if (ShutdownHookRegistry.SHUTTING_DOWN.get()) {
                    return DataExport.ABORTED_BY_SHUTDOWN;
                }
                if (replicationInProgress.get()) {
                    return DataExport.ABORTED_BY_REPLICATION;
                }

                // Free space is measured on the current run's export location. Once it falls below
                // the configured threshold, no further session is written.
                if (exportFile.get().getFreeSpace() < diskSpaceThreshold) {
                    return DataExport.ABORTED_BY_DISK_SPACE;
                }

                final AttributeValue clientSession = entry.getValue().getValue();
                final String clientId = entry.getKey();
                Preconditions.checkNotNull(clientSession, "client session must not be null");

                // Sessions with an expiry interval of 0 are skipped and not counted.
                if (clientSession.getSessionExpiryInterval() == 0) {
                    // Do not export nondurable sessions.
                    continue;
                }

                final File clientSessionLocation = new File(exportFile.get(), "client-sessions");
                // forceMkdir creates the folder if it is missing and does nothing if it already
                // exists, so repeating it for each session is harmless.
                FileUtils.forceMkdir(clientSessionLocation);

                // The path built here matches the one buildFileName probed; for node "n1" and
                // client "c1" it is n1-c1-0.xml unless that file already exists.
                final String clientIdFileName = buildFileName(clientSessionLocation, clientId);
                try (final FileOutputStream fileOutputStream =
                             new FileOutputStream(new File(clientSessionLocation,
                                     nodeIdentity.getId() + "-" + clientIdFileName + ".xml"))) {
                    // Closing the writer does not close the underlying stream; the
                    // try-with-resources block closes the file.
                    final XMLStreamWriter writer = xmlOutputFactory.createXMLStreamWriter(fileOutputStream);
                    try {
                        // writeClientSession must run directly after the start element, because
                        // StAX only accepts attributes before any child content is written.
                        writer.writeStartDocument();
                        writer.writeCharacters("\n");
                        writer.writeStartElement("client-session");
                        writeClientSession(writer, clientId, clientSession, entry.getValue().getVersion());
                        writeSubscriptions(writer, clientId);
                        writeQueuedMessages(writer, clientId);
                        writeAttributes(writer, clientId);

                        writer.writeEndElement();
                    } finally {
                        writer.close();
                    }
                }
                // Counted only after the file has been written and closed without error.
                exportedCount.incrementAndGet();
            }
        } catch (final @NotNull IOException | XMLStreamException e) {
            // An IO or XML error on any session ends the whole batch with EXCEPTIONALLY; earlier
            // files stay on disk, and the file being written may be left partial.
            logger.error("Could not write client session into xml because: {}", e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Original Exception: ", e);
            }
            return DataExport.EXCEPTIONALLY;
        }
        return DataExport.FINISHED;
    }

    // endregion

    // region writing client session methods

    private void writeSubscriptions(@NotNull final XMLStreamWriter writer,
                                    @NotNull final String clientId) throws XMLStreamException {

        final ElementSetHolder subscriptionHolder = subscriptionStore.readRetained(clientId);
        final Set<Subscription> subscriptions = subscriptionHolder.getElements();

        // A client without subscriptions gets no subscriptions element at all; the same holds for
        // queued messages and attributes.
        if (subscriptions.isEmpty()) {
            return;
        }

        // Indent level 1 is used for sections, 2 for their items and 3 for item fields.
        XmlElementWriter.indent(writer, 1);
        writer.writeStartElement("subscriptions");
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
        for (final Subscription subscription : subscriptions) {
            writeSubscription(writer, subscription);
        }
        XmlElementWriter.indent(writer, 1);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeQueuedMessages(@NotNull final XMLStreamWriter writer,
                                     @NotNull final String clientId) throws XMLStreamException {

        final List<GroupEntry> entries = queuedMessageStore.listEntriesNow(clientId, false);

        if (entries.isEmpty()) {
            return;
        }

        XmlElementWriter.indent(writer, 1);
        writer.writeStartElement("queued-messages");
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
        for (final GroupEntry entry : entries) {
            // The two type checks are independent; entries whose backend is neither type are
            // skipped without output.
            if (entry.getBackend() instanceof PublishMessage) {
                // The entry's cached flag is written as from-retained-message.
                writePublishMessage(writer, (PublishMessage) entry.getBackend(), entry.isCached());
            }
            if (entry.getBackend() instanceof PubrelPacket) {
                writePubrelMessage(writer, (PubrelPacket) entry.getBackend(), entry.isCached());
            }
        }
        XmlElementWriter.indent(writer, 1);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeAttributes(@NotNull final XMLStreamWriter writer, @NotNull final String clientId) throws XMLStreamException {
        // Attributes are read by the client's primary key within the bucket BucketRouter computes
        // from the client id and bucketCount.
        final Set<Record> attributes = clientAttributeStore.getAllEntries(new PrimaryKey(false, clientId), BucketRouter.bucketOf(clientId, bucketCount));

        if (attributes.isEmpty()) {
            return;
        }

        XmlElementWriter.indent(writer, 1);
        writer.writeStartElement("attributes");
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
        for (final Record entry : attributes) {
            writeAttribute(writer, entry);
        }
        XmlElementWriter.indent(writer, 1);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeAttribute(@NotNull final XMLStreamWriter writer, final Record entry) throws XMLStreamException {
        XmlElementWriter.indent(writer, 2);
        writer.writeStartElement("attribute");
        writer.writeCharacters("\n");
        // Each element takes its own current time, so exported-at values can differ within one
        // file.
        XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);

        XmlElementWriter.writeTextElement(writer, entry.getName(), "key", 3);

        // The raw attribute bytes are passed to the writer's byte array overload.
        final byte[] value = entry.getData();
        XmlElementWriter.writeElement(writer, value, "value", 3);
        XmlElementWriter.writeElement(writer, entry.getVersion(), "timestamp", 3);

        XmlElementWriter.indent(writer, 2);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writePublishMessage(@NotNull final XMLStreamWriter writer,
                                     @NotNull final PublishMessage message,
                                     final boolean fromRetainedMessage) throws XMLStreamException {
        XmlElementWriter.indent(writer, 2);
        writer.writeStartElement("queued-message");
        writer.writeCharacters("\n");
        XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);

        XmlElementWriter.writeElement(writer, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
        XmlElementWriter.writeElement(writer, message.getPacketId(), "packet-id", 3);
        XmlElementWriter.writeElement(writer, fromRetainedMessage, "from-retained-message", 3);
        XmlElementWriter.writeElement(writer, message.getPublishId(), "publish-id", 3);
        XmlElementWriter.writeElement(writer, message.getClusterId(), "cluster-id", 3);

        // The topic-base64 flag is written ahead of the topic, and it decides which writer method
        // emits the topic.
        final boolean needsBase64Topic = XmlElementWriter.needsBase64(message.getTopic());
        XmlElementWriter.writeElement(writer, needsBase64Topic, "topic-base64", 3);
        if (needsBase64Topic) {
            XmlElementWriter.writeTextElement(writer, message.getTopic(), "topic", 3);
        } else {
            XmlElementWriter.writeElement(writer, message.getTopic(), "topic", 3);
        }
        XmlElementWriter.writeTextElement(writer, message.getResponseTopic(), "response-topic", 3);
        XmlElementWriter.writeTextElement(writer, message.getContentType(), "content-type", 3);

        XmlElementWriter.writeElement(writer, message.getMessage(), "message", 3);
        XmlElementWriter.writeElement(writer, message.getCorrelationData(), "correlation-data", 3);

        XmlElementWriter.writeElement(writer, message.isRetained(), "retained", 3);
        XmlElementWriter.writeElement(writer, message.isDuplicateDelivery(), "duplicate-delivery", 3);
        XmlElementWriter.writeElement(writer, message.getTimestamp(), "timestamp", 3);
        XmlElementWriter.writeElement(writer, message.getQos().getValue(), "qos", 3);
        XmlElementWriter.writeElement(writer, message.getMessageExpiryInterval(), "message-expiry-interval", 3);
        // A missing payload format indicator is passed on as null rather than as a value.
        XmlElementWriter.writeElement(writer,
                message.getPayloadFormatIndicator() != null ?
                message.getPayloadFormatIndicator().getValue() : null,
                "payload-format-indicator", 3);
        // User properties and subscription identifiers both go through writeProperties at field
        // level.
        XmlElementWriter.writeProperties(writer, message.getUserProperties(), 3);
        XmlElementWriter.writeProperties(writer, message.getSubscriptionIdentifiers(), 3);

        XmlElementWriter.indent(writer, 2);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writePubrelMessage(@NotNull final XMLStreamWriter writer,
                                    @NotNull final PubrelPacket pubrelMessage,
                                    final boolean fromRetainedMessage) throws XMLStreamException {
        XmlElementWriter.indent(writer, 2);
        writer.writeStartElement("queued-message");
        writer.writeCharacters("\n");
        XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);

        // A PUBREL carries only packet id, user properties, timestamp and expiry; it has no topic
        // or payload.
        XmlElementWriter.writeElement(writer, QueuedMessageXML.QueuedMessageType.PUBREL.getName(), "type", 3);
        XmlElementWriter.writeElement(writer, pubrelMessage.getPacketId(), "packet-id", 3);
        XmlElementWriter.writeElement(writer, fromRetainedMessage, "from-retained-message", 3);

        XmlElementWriter.writeProperties(writer, pubrelMessage.getUserProperties(), 3);

        XmlElementWriter.writeElement(writer, pubrelMessage.getTimestamp(), "timestamp", 3);

        XmlElementWriter.writeElement(writer, pubrelMessage.getMessageExpiryInterval(), "message-expiry-interval", 3);

        XmlElementWriter.indent(writer, 2);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeClientSession(@NotNull final XMLStreamWriter writer,
                                    @NotNull final String clientId,
                                    @NotNull final AttributeValue session,
                                    final long version) throws XMLStreamException {
        // When the id needs base64, the client-id attribute holds the base64 of its UTF-8 bytes
        // and client-id-base64 is "true"; otherwise it holds the id as is.
        final boolean needsBase64 = XmlElementWriter.needsBase64(clientId);
        writer.writeAttribute("client-id-base64", String.valueOf(needsBase64));
        if (needsBase64) {
            writer.writeAttribute("client-id",
                    XmlElementWriter.base64.encode(clientId.getBytes(StandardCharsets.UTF_8)));
        } else {
            writer.writeAttribute("client-id", clientId);
        }
        // disconnected-since is written only for sessions that are not connected, and its value is
        // the version of the versioned entry.
        if (!session.isConnected()) {
            writer.writeAttribute("disconnected-since", String.valueOf(version));
        }
        writer.writeAttribute("session-expiry-interval", String.valueOf(session.getSessionExpiryInterval()));
        writer.writeAttribute("hivemq-version", hivemqVersion);
        writer.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
        // Writing characters ends the start tag, so no attribute can be added after this point.
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeSubscription(@NotNull final XMLStreamWriter writer,
                                   @NotNull final Subscription subscription) throws XMLStreamException {
        XmlElementWriter.indent(writer, 2);
        writer.writeStartElement("subscription");
        writer.writeCharacters("\n");
        XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);
        final boolean needsBase64Topic = XmlElementWriter.needsBase64(subscription.getTopic());

        XmlElementWriter.writeElement(writer, needsBase64Topic, "topic-base64", 3);
        if (needsBase64Topic) {
            XmlElementWriter.writeTextElement(writer, subscription.getTopic(), "topic", 3);
        } else {
            XmlElementWriter.writeElement(writer, subscription.getTopic(), "topic", 3);
        }
        // QoS and retain handling are written as their numeric values.
        XmlElementWriter.writeElement(writer, subscription.getQos().getValue(), "qos", 3);
        XmlElementWriter.writeElement(writer, subscription.isNoLocal(), "no-local", 3);
        XmlElementWriter.writeElement(writer, subscription.isRetainAsPublished(), "retain-as-published", 3);
        XmlElementWriter.writeElement(writer, subscription.getRetainHandling().getValue(), "retain-handling", 3);
        XmlElementWriter.writeElement(writer, subscription.getSubscriptionIdentifier(), "subscription-identifier", 3);

        XmlElementWriter.indent(writer, 2);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    // endregion

}
