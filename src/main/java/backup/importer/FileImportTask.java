/*
 * Imports one entry of a backup zip archive, choosing the reader by the entry's name: retained
 * messages are read with a JAXB-based iterator, while client-session and shared-subscription
 * entries are walked with a StAX stream reader whose child elements go to per-entity methods that
 * consume their own element and build the entity with a builder. Every entity is passed to the
 * importer, and its future is waited on before reading continues. Outcomes leave the task only
 * through caller-owned state: the succeeded flag is cleared when an entity or an entry is
 * rejected, and the failed flag is set when an I/O, StAX or JAXB exception aborts the entry. Named
 * counters in the shared map are incremented for each imported entity. Expired retained messages,
 * sessions and PUBLISH queued messages are left out using one shared expiry rule.
 */
package backup.importer;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageValidator;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;
import com.hivemq.backup.imports.entity.UserPropertyFromXML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.config.ConfigurationProvider;
import util.Codecs;

/**
 * Each instance handles exactly one archive entry. As a Runnable it does all its work in run,
 * which returns nothing and lets no checked exception out, so results reach the caller only
 * through the shared flags, the counter map and the calls on the importer.
 */
public class FileImportTask implements Runnable {

    /**
     * Created once when the class loads and shared by every instance; every stream reader in this
     * class comes from it, so its settings apply to all of them. JaxbXmlIterator is handed only a
     * stream, never this private factory.
     */
    private static final @NotNull XMLInputFactory xmlInputFactory = createXmlInputFactory();

    /**
     * Registered under RestoreManager's class, so this task's messages appear in that logger's
     * category and follow the level configured for it.
     */
    private static final Logger logger = LoggerFactory.getLogger(RestoreManager.class);

    /**
     * Handed to every entity builder and to the retained-message validator; importAttribute passes
     * only the result of getConfig() instead.
     */
    final private @NotNull ConfigurationProvider context;
    /**
     * Receives every entity this task builds. Each importEntity result is waited on with get(), so
     * one task's entities are imported one after another, in file order.
     */
    private final @NotNull BackupImporter importer;
    /**
     * The single archive entry this task reads. Its name decides which import method runs and
     * appears in the trace and debug messages.
     */
    private final @NotNull ZipEntry entry;
    private final @NotNull ZipFile zipFile;
    /**
     * Owned by the caller. This task only ever sets it to false, when an entity or a whole entry
     * is rejected, and never sets it back to true.
     */
    private final @NotNull AtomicBoolean succeeded;
    /**
     * Used only to name the archive in the error message when reading the entry aborts.
     */
    private final @NotNull File file;
    /**
     * Set to true only when run catches an I/O, StAX or JAXB exception, which stops the rest of
     * this entry; a rejected entity leaves it untouched.
     */
    private final @NotNull AtomicBoolean failed;
    /**
     * Looked up by fixed keys: Retained Counter, Client Counter, Subscription Counter, Shared
     * Queue Counter, Client Queue Counter and Attribute Counter. Each key this entry's type needs
     * must be present, or get returns null and the increment throws NullPointerException, which
     * the surrounding catch reports as a failed import even though importEntity already completed.
     */
    private final @NotNull Map<String, AtomicLong> counters;
    /**
     * Start of the whole import as supplied by the caller, not of this task. The error log
     * measures elapsed time from it, while the trace log uses the local start taken in run.
     */
    private final long startTime;

    /**
     * Only stores the references; nothing is opened or read until run is called. The flags and map
     * are the caller's own objects, so updates made here are seen by the caller.
     */
    FileImportTask(
            final @NotNull ConfigurationProvider context,
            final @NotNull BackupImporter importer,
            final @NotNull ZipEntry entry,
            final @NotNull ZipFile zipFile,
            final @NotNull AtomicBoolean succeeded,
            final @NotNull File file,
            final long startTime,
            final @NotNull AtomicBoolean failed,
            final @NotNull Map<String, AtomicLong> counters) {
        this.context = context;
        this.importer = importer;
        this.entry = entry;
        this.zipFile = zipFile;
        this.succeeded = succeeded;
        this.file = file;
        this.startTime = startTime;
        this.failed = failed;
        this.counters = counters;
    }

    /**
     * Called once from the static field initializer. XMLInputFactory.setProperty throws
     * IllegalArgumentException for a property the StAX implementation does not support, and here
     * that would fail class initialization.
     */
    private static @NotNull XMLInputFactory createXmlInputFactory() {
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        // backup files are read without DTDs or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Picks the import method by substring tests on the entry name, in the order
     * retained-messages, client-session, shared-subscription. For example,
     * backups/client-session-3.xml takes the second branch. A name matching none is opened and
     * closed without reading, and success stays true.
     */
    @Override
    public void run() {
        final String fileName = entry.getName();
        // This stream is closed when run ends. The retained-message branch never reads it and
        // opens the entry twice more instead.
        try (final InputStream inputStream = zipFile.getInputStream(entry)) {
            final long start = System.currentTimeMillis();
            boolean success = true;
            if (entry.getName().contains("retained-messages")) {
                // The version is an attribute of the root element, so a separate reader over a
                // fresh stream reads it before the iterator starts.
                final String hivemqVersion = readHivemqVersion(zipFile, entry);
                // A missing version rejects the whole entry without setting failed, and returns
                // before the trace log, because no message could be stamped with a version.
                if (hivemqVersion == null) {
                    logger.debug("Could not read hivemq version attribute in retained message xml file '{}'.", entry.getName());
                    succeeded.set(false);
                    return;
                }
                // A new stream is needed because readHivemqVersion has already closed its own, and
                // the iterator must start at the beginning of the document.
                success = importRetainedMessages(zipFile.getInputStream(entry), hivemqVersion, fileName);
            } else if (entry.getName().contains("client-session")) {
                success = importClientSessions(inputStream, fileName);
            } else if (entry.getName().contains("shared-subscription")) {
                success = importSharedSubscriptions(inputStream, fileName);
            }
            // Only clears the shared flag; a successful task leaves whatever value the caller or
            // another task has set.
            if (!success) {
                succeeded.set(false);
            }
            // The isTraceEnabled guard avoids the extra clock read and formatting when trace
            // output is off.
            if (logger.isTraceEnabled()) {
                logger.trace("Import of file {} done after {}ms.", entry.getName(), System.currentTimeMillis() - start);
            }
        } catch (final IOException | XMLStreamException | JAXBException e) {
            // Only exceptions raised while opening streams, creating readers, reading the version
            // or building the iterator get here; those caught inside the import methods turn into
            // a false result instead. The message names the archive file rather than the entry,
            // and it times from the import-wide startTime.
            logger.error("Data import from file '" + file.getName() + "' failed after " + (System.currentTimeMillis() - startTime) + "ms:", e);
            failed.set(true);
        }
    }

    /**
     * Opens its own stream and reader, steps one event past the document start and reads
     * hivemq-version from the element found there. Returns null for an entry with no events or for
     * a root without that attribute.
     */
    @Nullable
    private String readHivemqVersion(final @NotNull ZipFile zipFile, final @NotNull ZipEntry entry) throws IOException, XMLStreamException {
        try (final InputStream inputStream = zipFile.getInputStream(entry)) {
            final XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
            try {
                if (xmlStreamReader.hasNext()) {
                    xmlStreamReader.next();
                } else {
                    return null;
                }
                return xmlStreamReader.getAttributeValue(null, "hivemq-version");
            } finally {
                // XMLStreamReader.close does not close the underlying input, so the stream is
                // closed by the enclosing try-with-resources.
                xmlStreamReader.close();
            }
        }
    }

    /**
     * Streams retained messages one at a time, stamps each with the root's version, validates it,
     * skips expired ones and imports the rest. An invalid message or a failed import makes the
     * result false while reading continues, but an UnmarshalException stops the whole entry.
     */
    private boolean importRetainedMessages(final @NotNull InputStream inputStream, final @NotNull String hivemqVersion, @NotNull String filename)
            throws JAXBException {

        boolean success = true;

        // The iterator is closed in the finally block below, however the loop ends, including the
        // early return on unparsable content.
        final JaxbXmlIterator<RetainedMessageFromXML> iterator = new JaxbXmlIterator<>(inputStream, RetainedMessageFromXML.class, true);

        try {
            while (iterator.hasNext()) {
                try {
                    final RetainedMessageFromXML message = iterator.next();
                    // Set before validation so the validator sees the version read from the root
                    // element.
                    message.setHivemqVersion(hivemqVersion);
                    final boolean valid = RetainedMessageValidator.validateRetainedMessage(message, context, filename);
                    // The non-short-circuit & only combines results; the invalid message is still
                    // skipped below, and one bad message keeps the entry's result false.
                    success = success & valid;
                    if (!valid) {
                        continue;
                    }

                    // requireNonNull turns a missing expiry into a NullPointerException, which the
                    // catch counts as a failed message. An expired message is skipped without
                    // changing success: an expiry of 60 with a timestamp 61 seconds old gives
                    // 61000 >= 60000.
                    if (isExpired(Objects.requireNonNull(message.getMessageExpiry()), message.getTimestamp())) {
                        //expired messages should get ignored
                        logger.debug("Retained message from file '{}' for topic '{}' expired and will not be imported.", filename, message.getTopic());
                        continue;
                    }

                    // get() blocks until the importer finishes, so the counter counts only
                    // completed imports, and a failed future is reported by the catch below.
                    importer.importEntity(message).get();
                    counters.get("Retained Counter").incrementAndGet();
                } catch (final Exception e) {
                    // Unparsable content is fatal for the entry: it returns false at once and the
                    // remaining messages are not read. Any other exception fails only this one
                    // message.
                    if (e instanceof UnmarshalException) {
                        logger.debug("Could not parse retained messages from file '" + filename +
                                "' because of invalid characters: ", e);
                        return false;
                    }
                    logger.debug("Could not import retained message from file '" + filename + "': ", e);
                    success = false;
                }
            }
        } finally {
            iterator.close();
        }

        return success;
    }

    /**
     * Treats the entry as one session. The root element's attributes form the session, which
     * parseClientSession imports first, and every subscription, queued-message or attribute
     * element after it is imported for that session. An empty entry counts as success; a root that
     * cannot become an imported session returns false before any child is read.
     */
    @VisibleForTesting
    private boolean importClientSessions(
            final @NotNull InputStream inputStream,
            final @NotNull String fileName)
            throws XMLStreamException {

        final XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);

        boolean success = true;

        try {
            // advance to the root element
            if (xmlStreamReader.hasNext()) {
                // The first event after the document start is taken as the root element whose
                // attributes parseClientSession reads.
                xmlStreamReader.next();
            } else {
                return true;
            }

            @Nullable final ClientSessionFromXML clientSession = parseClientSession(xmlStreamReader, fileName);

            // Null covers missing or invalid attributes, an expired session and a failed session
            // import; in every one of these cases no child is imported and the entry counts as
            // failed.
            if (clientSession == null) {
                return false;
            }

            // Each handler consumes events through its own end tag, so the fields inside a child
            // are read by that handler; element names not listed in the switch are passed over.
            while (xmlStreamReader.hasNext()) {
                try {
                    xmlStreamReader.next();
                    if (xmlStreamReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    switch (xmlStreamReader.getLocalName()) {
                        case "subscription":
                            // Using & rather than && keeps calling the handlers after an earlier
                            // failure, so one bad child does not stop the later ones from being
                            // imported.
                            success = success & importSubscription(clientSession, xmlStreamReader, fileName);
                            break;
                        case "queued-message":
                            success = success & importQueuedMessage(clientSession.getClientID(), clientSession.getHivemqVersion(), xmlStreamReader, false, fileName);
                            break;
                        case "attribute":
                            success = success & importAttribute(clientSession, xmlStreamReader, fileName);
                            break;
                    }
                } catch (final Exception e) {
                    // After a StAX error the reader cannot go on, so the rest of the entry is
                    // abandoned. Other exceptions mark failure, and the loop continues with the
                    // next event.
                    if (e instanceof XMLStreamException) {
                        logger.debug("Could not parse client session from file '" + fileName +
                                "'because of invalid characters: ", e);
                        return false;
                    }
                    logger.debug("Could not import client session with id '" + clientSession.getClientID() + " from file '" + fileName + "': ", e);
                    success = false;
                }
            }
        } finally {
            // Closing the reader leaves the stream to be closed by the try-with-resources in run.
            xmlStreamReader.close();
        }

        return success;
    }


    /**
     * Builds a session from the root element's attributes, imports it and returns it as the owner
     * of the child entities. Null means the session was rejected, expired or not imported, and the
     * reason is logged at debug level. NullPointerException and IllegalArgumentException from
     * parsing, decoding or building are logged as a failed validation rather than thrown.
     */
    private @Nullable ClientSessionFromXML parseClientSession(
            final @NotNull XMLStreamReader xmlStreamReader,
            final @NotNull String fileName) {

        try {
            final String clientId = parseClientId(xmlStreamReader, fileName);
            if (clientId == null) {
                return null;
            }
            final String hivemqVersion = xmlStreamReader.getAttributeValue(null, "hivemq-version");
            final Long disconnectedSince = XmlValues.parseLongAttributeOrMax(xmlStreamReader, "disconnected-since");
            final Long sessionExpiryInterval = XmlValues.parseLongAttribute(xmlStreamReader, "session-expiry-interval");
            final Long exportedAt = XmlValues.parseLongAttribute(xmlStreamReader, "exported-at");

            final ClientSessionFromXML.Builder builder = new ClientSessionFromXML.Builder(context);
            builder.clientID(clientId);

            // A null disconnected-since is treated as disconnected now, so the expiry check below
            // starts the interval at import time. Long.MAX_VALUE instead rejects the session
            // without any log message.
            if (disconnectedSince == null) {
                builder.disconnectedSince(System.currentTimeMillis());
            } else {
                if (disconnectedSince == Long.MAX_VALUE) {
                    return null;
                }
                builder.disconnectedSince(disconnectedSince);
            }

            // Required attributes are checked in the order session-expiry-interval, exported-at,
            // hivemq-version, so only the first one missing is logged.
            if (sessionExpiryInterval == null) {
                logger.debug("Could not parse client session with id '{}' in line '{}' of file '{}' because '{}' attribute was not set",
                        clientId, xmlStreamReader.getLocation().getLineNumber(), fileName, "session-expiry-interval");
                return null;
            }
            builder.sessionExpiry(sessionExpiryInterval);

            if (exportedAt == null) {
                logger.debug("Could not parse client session with id '{}' in line '{}' of file '{}' because '{}' attribute was not set",
                        clientId, xmlStreamReader.getLocation().getLineNumber(), fileName, "exported-at");
                return null;
            }
            builder.exportedAt(exportedAt);

            if (hivemqVersion == null) {
                logger.debug("Could not parse client session with id '{}' in line '{}' of file '{}' because '{}' attribute was not set",
                        clientId, xmlStreamReader.getLocation().getLineNumber(), fileName, "hivemq-version");
                return null;
            }
            builder.hivemqVersion(hivemqVersion);

            final ClientSessionFromXML clientSession = builder.build();

            // Expiry is counted from the disconnect time: an interval of 3600 seconds with a
            // disconnect two hours ago gives 7200000 >= 3600000, so the session is skipped. A
            // negative interval never expires.
            if (isExpired(clientSession.getSessionExpiry(), clientSession.getDisconnectedSince())) {
                logger.debug("Client session with id '{}' from file '{}' expired and will not be imported.", clientId, fileName);
                return null;
            }

            try {
                // The session is imported before any child element is read, so its subscriptions,
                // queued messages and attributes reach the importer only after it.
                importer.importEntity(clientSession).get();
                counters.get("Client Counter").incrementAndGet();
            } catch (final Exception e) {
                logger.debug("Could not import client session with id '" + clientId + "' from file '" + fileName + "': ", e);
                return null;
            }

            return clientSession;

        } catch (final NullPointerException | IllegalArgumentException e) {
            // Only the exception's message is logged here, without a stack trace.
            logger.debug("Validation of client session from file '{}' failed by: {}", fileName, e.getMessage());
            return null;
        }
    }

    /**
     * Reads one shared subscription per entry. The root element supplies the id and the version,
     * and each queued-message element after it is imported as a shared queued message under that
     * id. No entity is created for the subscription itself; an empty entry is success, and an
     * unusable root returns false.
     */
    private boolean importSharedSubscriptions(
            final @NotNull InputStream inputStream,
            final @NotNull String fileName)
            throws XMLStreamException {

        final XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);

        boolean success = true;

        try {
            // advance to the root element
            if (xmlStreamReader.hasNext()) {
                xmlStreamReader.next();
            } else {
                return true;
            }

            // Unlike parseClientId, the result here is not checked for being empty.
            final String sharedSubscriptionId = parseSharedSubscriptionId(xmlStreamReader, fileName);
            if (sharedSubscriptionId == null) {
                return false;
            }
            // Required because every queued message read below is stamped with this version.
            final String hivemqVersion = xmlStreamReader.getAttributeValue(null, "hivemq-version");
            if (hivemqVersion == null) {
                logger.debug("Could not parse shared subscription in line '{}' of file '{}' because 'hivemq-version' attribute was not set",
                        xmlStreamReader.getLocation().getLineNumber(), fileName);
                return false;
            }

            while (xmlStreamReader.hasNext()) {
                try {
                    xmlStreamReader.next();
                    if (xmlStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                        if ("queued-message".equals(xmlStreamReader.getLocalName())) {
                            // The shared id becomes the queue id with the shared flag set, which
                            // also selects the Shared Queue Counter.
                            success = success & importQueuedMessage(sharedSubscriptionId, hivemqVersion, xmlStreamReader, true, fileName);
                        }
                    }
                } catch (final Exception e) {
                    // As in importClientSessions, a StAX failure abandons the entry, while any
                    // other exception fails only the current message.
                    if (e instanceof XMLStreamException) {
                        logger.debug("Could not parse shared subscription from file '" + fileName +
                                "' because of invalid characters: ", e);
                        return false;
                    }
                    logger.debug("Could not import queued message for shared subscription with id '" + sharedSubscriptionId + "' from file '" + fileName + "': ", e);
                    success = false;
                }
            }
        } finally {
            xmlStreamReader.close();
        }

        return success;
    }

    /**
     * Reads the client id from the root element and decodes it from Base64 as UTF-8 when
     * client-id-base64 says so. Returns null with a debug message when the flag or the id is
     * missing, when the flag is not a boolean word, or when the resulting id is empty.
     */
    private @Nullable String parseClientId(final @NotNull XMLStreamReader xmlStreamReader, final @NotNull String fileName) {
        final String clientIdBase64EncodedString = xmlStreamReader.getAttributeValue(null, "client-id-base64");
        if (clientIdBase64EncodedString == null) {
            logger.debug("Could not parse client session in line '{}' of file '{}' because 'client-id-base64' attribute was not set",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }
        // Checked explicitly because Boolean.parseBoolean maps any other text, such as yes or 1,
        // to false, and an encoded id would then be taken as plain text.
        if (!(clientIdBase64EncodedString.equalsIgnoreCase("true") || clientIdBase64EncodedString.equalsIgnoreCase("false"))) {
            logger.debug("Could not parse client session in line '{}' of file '{}' because 'client-id-base64' attribute neither set to 'true' nor 'false'",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }
        final boolean clientIdBase64Encoded = Boolean.parseBoolean(clientIdBase64EncodedString);

        final String clientIdString = xmlStreamReader.getAttributeValue(null, "client-id");
        if (clientIdString == null) {
            logger.debug("Could not parse client session in line '{}' of file '{}' because 'client-id' attribute was not set",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }

        final String clientId;
        if (clientIdBase64Encoded) {
            // The String constructor replaces byte sequences that are not valid UTF-8 rather than
            // rejecting them.
            clientId = new String(Codecs.BASE64.decode(clientIdString), StandardCharsets.UTF_8);
        } else {
            clientId = clientIdString;
        }

        // Checked after decoding, so a plain empty value with the flag false and an encoded value
        // that decodes to no bytes are both rejected.
        if (clientId.isEmpty()) {
            logger.debug("Could not parse client session in line '{}' of file '{}' because 'client-id' attribute is empty",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }

        return clientId;
    }

    /**
     * Follows the same steps as parseClientId for the shared-subscription-id attributes, with the
     * same strict true/false check on the flag but without the empty-id check.
     */
    private @Nullable String parseSharedSubscriptionId(final @NotNull XMLStreamReader xmlStreamReader, final @NotNull String fileName) {
        final String sharedSubscriptionIdBase64EncodedString = xmlStreamReader.getAttributeValue(null, "shared-subscription-id-base64");
        if (sharedSubscriptionIdBase64EncodedString == null) {
            logger.debug("Could not parse shared subscription in line '{}' of file '{}' because 'shared-subscription-id-base64' attribute was not set",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }
        if (!(sharedSubscriptionIdBase64EncodedString.equalsIgnoreCase("true") || sharedSubscriptionIdBase64EncodedString.equalsIgnoreCase("false"))) {
            logger.debug("Could not parse shared subscription in line '{}' of file '{}' because 'shared-subscription-id-base64' attribute neither set to 'true' nor 'false'",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }
        final boolean sharedSubscriptionIdBase64Encoded = Boolean.parseBoolean(sharedSubscriptionIdBase64EncodedString);

        final String sharedSubscriptionIdString = xmlStreamReader.getAttributeValue(null, "shared-subscription-id");
        if (sharedSubscriptionIdString == null) {
            logger.debug("Could not parse shared subscription in line '{}' of file '{}' because 'shared-subscription-id' attribute was not set",
                    xmlStreamReader.getLocation().getLineNumber(), fileName);
            return null;
        }

        final String sharedSubscriptionId;
        if (sharedSubscriptionIdBase64Encoded) {
            sharedSubscriptionId = new String(Codecs.BASE64.decode(sharedSubscriptionIdString), StandardCharsets.UTF_8);
        } else {
            sharedSubscriptionId = sharedSubscriptionIdString;
        }

        return sharedSubscriptionId;
    }

    /**
     * Treats expiry as seconds and timestamp as epoch milliseconds, the same scale as
     * System.currentTimeMillis. A negative product means it never expires, and zero expires at
     * once for any timestamp that is not in the future.
     */
    private boolean isExpired(final long expiry, final long timestamp) {
        // The multiplication can wrap: Long.MAX_VALUE * 1000 wraps to -1000, so the largest expiry
        // value falls into the never-expires branch.
        final long expiryMillis = expiry * 1000L;
        if (expiryMillis < 0) {
            return false;
        }

        // The comparison is inclusive, so a message exactly expiry seconds old counts as expired.
        // A timestamp later than now gives a negative age and never expires.
        return System.currentTimeMillis() - timestamp >= expiryMillis;
    }

    /**
     * Called with the reader on a subscription start tag. Reads field elements up to the matching
     * end tag into a builder seeded with the session's client id and version, and imports the
     * subscription only if every field it saw parsed. A bad field makes the result false, but
     * reading still goes on to the end tag so that the caller resumes after this element.
     */
    private boolean importSubscription(
            final @NotNull ClientSessionFromXML clientSession,
            final @NotNull XMLStreamReader xmlStreamReader,
            final @NotNull String fileName)
            throws XMLStreamException {

        final SubscriptionFromXML.Builder subscriptionBuilder = new SubscriptionFromXML.Builder(context);
        subscriptionBuilder.clientId(clientSession.getClientID());
        subscriptionBuilder.hivemqVersion(clientSession.getHivemqVersion());
        final String subscriptionParseFailMessage = "Could not parse subscription tag '{}' in line '{}' of file '{}'. Subscription for client '{}' will be skipped";
        boolean success = true;
        try {
            while (xmlStreamReader.hasNext()) {
                xmlStreamReader.next();
                // Only the subscription end tag ends the loop; end tags of the field elements fall
                // through and are skipped by the start-element test below.
                if (xmlStreamReader.getEventType() == XMLStreamConstants.END_ELEMENT) {
                    if (xmlStreamReader.getLocalName().equals("subscription")) {
                        if (success) {
                            // This loop does not check that any particular field was present;
                            // absent fields are left to the builder.
                            final SubscriptionFromXML subscription = subscriptionBuilder.build();
                            try {
                                importer.importEntity(subscription).get();
                                counters.get("Subscription Counter").incrementAndGet();
                            } catch (final Exception e) {
                                logger.debug("Could not import a subscription for client " + clientSession.getClientID() + ": ", e);
                                return false;
                            }
                        }
                        return success;
                    }
                }
                if (xmlStreamReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (xmlStreamReader.getLocalName()) {
                    case "topic-base64":
                        // Each field case logs the field name and line, marks failure and moves
                        // on, so every bad field in one subscription gets logged.
                        final Boolean topicBase64Encoded = XmlValues.parseBoolean(xmlStreamReader);
                        if (topicBase64Encoded == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "topic-base64", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.base64Topic(topicBase64Encoded);
                        continue;
                    case "topic":
                        final String topic = XmlValues.parseString(xmlStreamReader);
                        if (topic == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "topic", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.topicFilter(topic);
                        continue;
                    case "qos":
                        final Integer qos = XmlValues.parseInteger(xmlStreamReader);
                        if (qos == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "qos", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.qos(qos);
                        continue;
                    case "no-local":
                        final Boolean noLocal = XmlValues.parseBoolean(xmlStreamReader);
                        if (noLocal == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "no-local", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.noLocal(noLocal);
                        continue;
                    case "retain-as-published":
                        final Boolean retainAsPublished = XmlValues.parseBoolean(xmlStreamReader);
                        if (retainAsPublished == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "retain-as-published", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.retainAsPublished(retainAsPublished);
                        continue;
                    case "retain-handling":
                        final Integer retainHandling = XmlValues.parseInteger(xmlStreamReader);
                        if (retainHandling == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "retain-handling", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.retainHandling(retainHandling);
                        continue;
                    case "subscription-identifier":
                        final Integer subscriptionIdentifier = XmlValues.parseInteger(xmlStreamReader);
                        if (subscriptionIdentifier == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "subscription-identifier", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        subscriptionBuilder.subscriptionIdentifier(subscriptionIdentifier);
                        continue;
                    case "exported-at":
                        final Long exportedAt = XmlValues.parseLong(xmlStreamReader);
                        if (exportedAt == null) {
                            logger.debug(subscriptionParseFailMessage,
                                    "exported-at", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        // The last case has no continue; leaving the switch has the same effect.
                        subscriptionBuilder.exportedAt(exportedAt);
                        // no default
                }
            }
        } catch (final NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // An exception of these types leaves the reader wherever it stopped inside the
            // element. The caller's loop then passes over the remaining fields, because none of
            // their names match its cases.
            logger.debug("Could not parse subscription for client with id '{}' in file '{}' because : {}",
                    clientSession.getClientID(), fileName, e.getMessage());
            return false;
        }
        // Reached only when the stream ends before the subscription end tag, and then nothing is
        // imported.
        return success;
    }

    /**
     * Serves both client sessions and shared subscriptions: the id becomes the queue id, and
     * isSubscriberShared sets the shared flag, the wording of log messages and the counter used.
     * Like importSubscription, it reads fields up to the queued-message end tag and imports only
     * when every field it saw parsed.
     */
    private boolean importQueuedMessage(
            final @NotNull String clientIdOrSharedSubscriptionId,
            final @NotNull String hivemqVersion,
            final @NotNull XMLStreamReader xmlStreamReader,
            final boolean isSubscriberShared,
            final @NotNull String fileName)
            throws XMLStreamException {

        final QueuedMessageFromXML.Builder queuedMessageBuilder = new QueuedMessageFromXML.Builder(context);
        queuedMessageBuilder.queueId(clientIdOrSharedSubscriptionId);
        queuedMessageBuilder.hivemqVersion(hivemqVersion);
        queuedMessageBuilder.shared(isSubscriberShared);
        final String queuedMessageParseFailMessage = "Could not parse queued message tag '{}' in line '{}' of file '{}'. Queued message for {} '{}' will be skipped";
        // Used only to word the log messages.
        final String subscriberType = isSubscriberShared ? "shared subscription" : "client";
        boolean success = true;
        try {
            while (xmlStreamReader.hasNext()) {
                xmlStreamReader.next();
                if (xmlStreamReader.getEventType() == XMLStreamConstants.END_ELEMENT) {
                    if (xmlStreamReader.getLocalName().equals("queued-message")) {
                        if (success) {
                            final QueuedMessageFromXML queuedMessage = queuedMessageBuilder.build();
                            // Only PUBLISH messages are checked for expiry; other types are
                            // imported without the check. An expired message returns false, so
                            // unlike an expired retained message it marks the entry as failed.
                            if (queuedMessage.getType() == QueuedMessageXML.QueuedMessageType.PUBLISH) {
                                // Uses the message's own interval and timestamp: an interval of 30
                                // with a timestamp 45 seconds old gives 45000 >= 30000, so the
                                // message is dropped.
                                if (isExpired(queuedMessage.getMessageExpiryInterval(), queuedMessage.getTimestamp())) {
                                    logger.debug("Queued message for {} with id '{}' expired and will not be imported.", subscriberType, clientIdOrSharedSubscriptionId);
                                    return false;
                                }
                            }
                            try {
                                importer.importEntity(queuedMessage).get();
                                if (isSubscriberShared) {
                                    counters.get("Shared Queue Counter").incrementAndGet();
                                } else {
                                    counters.get("Client Queue Counter").incrementAndGet();
                                }
                            } catch (final Exception e) {
                                logger.debug("Could not import a queued message for " + subscriberType + " '" + clientIdOrSharedSubscriptionId + "': ", e);
                                return false;
                            }
                        }
                        return success;
                    }
                }
                if (xmlStreamReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (xmlStreamReader.getLocalName()) {
                    case "topic-base64":
                        final Boolean topicBase64Encoded = XmlValues.parseBoolean(xmlStreamReader);
                        if (topicBase64Encoded == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "topic-base64", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.base64Topic(topicBase64Encoded);
                        continue;
                    case "topic":
                        final String topic = XmlValues.parseString(xmlStreamReader);
                        if (topic == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "topic", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.topic(topic);
                        continue;
                    case "qos":
                        final Integer qos = XmlValues.parseInteger(xmlStreamReader);
                        if (qos == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "qos", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.qos(qos);
                        continue;
                    case "type":
                        final String messageType = XmlValues.parseString(xmlStreamReader);
                        if (messageType == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "type", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.type(messageType);
                        continue;
                    case "packet-id":
                        final Integer packetId = XmlValues.parseInteger(xmlStreamReader);
                        if (packetId == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "packet-id", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.packetId(packetId);
                        continue;
                    case "publish-id":
                        final Long publishId = XmlValues.parseLong(xmlStreamReader);
                        if (publishId == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "publish-id", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.publishId(publishId);
                        continue;
                    case "cluster-id":
                        final String clusterId = XmlValues.parseString(xmlStreamReader);
                        if (clusterId == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "cluster-id", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.clusterId(clusterId);
                        continue;
                    case "response-topic":
                        final String responseTopic = XmlValues.parseString(xmlStreamReader);
                        if (responseTopic == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "response-topic", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.responseTopic(responseTopic);
                        continue;
                    case "content-type":
                        final String contentType = XmlValues.parseString(xmlStreamReader);
                        if (contentType == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "content-type", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.contentType(contentType);
                        continue;
                    case "message":
                        final byte[] payload = XmlValues.parseBytes(xmlStreamReader);
                        if (payload == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "message", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.payload(payload);
                        continue;
                    case "correlation-data":
                        final byte[] correlationData = XmlValues.parseBytes(xmlStreamReader);
                        if (correlationData == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "correlation-data", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.correlationData(correlationData);
                        continue;
                    case "retained":
                        final Boolean retained = XmlValues.parseBoolean(xmlStreamReader);
                        if (retained == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "retained", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.retained(retained);
                        continue;
                    case "from-retained-message":
                        final Boolean fromRetainedMessage = XmlValues.parseBoolean(xmlStreamReader);
                        if (fromRetainedMessage == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "from-retained-message", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.fromRetainedMessage(fromRetainedMessage);
                        continue;
                    case "duplicate-delivery":
                        final Boolean duplicateDelivery = XmlValues.parseBoolean(xmlStreamReader);
                        if (duplicateDelivery == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "duplicate-delivery", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.duplicateDelivery(duplicateDelivery);
                        continue;
                    case "timestamp":
                        final Long timeStamp = XmlValues.parseLong(xmlStreamReader);
                        if (timeStamp == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "timestamp", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.timestamp(timeStamp);
                        continue;
                    case "message-expiry-interval":
                        final Long messageExpiryInterval = XmlValues.parseLong(xmlStreamReader);
                        if (messageExpiryInterval == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "message-expiry-interval", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.messageExpiryInterval(messageExpiryInterval);
                        continue;
                    case "payload-format-indicator":
                        final Integer payloadFormatIndicator = XmlValues.parseInteger(xmlStreamReader);
                        if (payloadFormatIndicator == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "payload-format-indicator", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.payloadFormatIndicator(payloadFormatIndicator);
                        continue;
                    case "user-property":
                        // parseUserProperty consumes the whole user-property element and logs its
                        // own failures, so this case only records the outcome; each valid property
                        // goes to the builder through its own call.
                        final UserPropertyFromXML userProperty = parseUserProperty(xmlStreamReader, queuedMessageParseFailMessage, subscriberType, clientIdOrSharedSubscriptionId, fileName);
                        if (userProperty == null) {
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.userProperty(userProperty);
                        continue;
                    case "subscription-identifier":
                        final Integer subscriptionIdentifier = XmlValues.parseInteger(xmlStreamReader);
                        if (subscriptionIdentifier == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "subscription-identifier", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.subscriptionIdentifier(subscriptionIdentifier);
                        continue;
                    case "exported-at":
                        final Long exportedAt = XmlValues.parseLong(xmlStreamReader);
                        if (exportedAt == null) {
                            logger.debug(queuedMessageParseFailMessage,
                                    "exported-at", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                            success = false;
                            continue;
                        }
                        queuedMessageBuilder.exportedAt(exportedAt);
                        // no default
                }
            }
        } catch (final NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // As in importSubscription, the reader is left inside the element, and the caller's
            // loop passes over the rest of its fields.
            logger.debug("Could not parse queued message for {} with id '{}' in file '{}'  because: {}",
                    subscriberType, clientIdOrSharedSubscriptionId, fileName, e.getMessage());
            return false;
        }
        // As for subscriptions, reaching here means the stream ended before the queued-message end
        // tag, so nothing was imported.
        return success;
    }

    /**
     * Reads one session attribute for the session's client, built from key, value, timestamp and
     * exported-at fields, and imports it when every field it saw parsed. The same end-tag, failure
     * and exception rules as importSubscription apply.
     */
    private boolean importAttribute(
            final ClientSessionFromXML clientSession,
            final @NotNull XMLStreamReader xmlStreamReader,
            final @NotNull String fileName)
            throws XMLStreamException {

        // This builder takes the configuration returned by context.getConfig(), not the provider
        // itself.
        final AttributeFromXML.Builder attributeBuilder = new AttributeFromXML.Builder(context.getConfig());
        attributeBuilder.clientId(clientSession.getClientID());
        attributeBuilder.hivemqVersion(clientSession.getHivemqVersion());
        final String sessionAttributeParseFailMessage = "Could not parse attribute tag '{}' in line '{}' of file '{}'. Attribute for client with id '{}' will be skipped";
        boolean success = true;
        try {
            while (xmlStreamReader.hasNext()) {
                xmlStreamReader.next();
                if (xmlStreamReader.getEventType() == XMLStreamConstants.END_ELEMENT) {
                    if (xmlStreamReader.getLocalName().equals("attribute")) {
                        if (success) {
                            final AttributeFromXML attribute = attributeBuilder.build();
                            try {
                                importer.importEntity(attribute).get();
                                counters.get("Attribute Counter").incrementAndGet();
                            } catch (final Exception e) {
                                logger.debug("Could not import a session attribute from file '" + fileName + "' for client with id '" + clientSession.getClientID() + "': ", e);
                                return false;
                            }
                        }
                        return success;
                    }
                }
                if (xmlStreamReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (xmlStreamReader.getLocalName()) {
                    case "key":
                        final String key = XmlValues.parseString(xmlStreamReader);
                        if (key == null) {
                            logger.debug(sessionAttributeParseFailMessage,
                                    "key", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        attributeBuilder.key(key);
                        continue;
                    case "value":
                        // The value is read as bytes, while the key is read as a string.
                        final byte[] value = XmlValues.parseBytes(xmlStreamReader);
                        if (value == null) {
                            logger.debug(sessionAttributeParseFailMessage,
                                    "value", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        attributeBuilder.value(value);
                        continue;
                    case "timestamp":
                        final Long timeStamp = XmlValues.parseLong(xmlStreamReader);
                        if (timeStamp == null) {
                            logger.debug(sessionAttributeParseFailMessage,
                                    "timestamp", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        attributeBuilder.timestamp(timeStamp);
                        continue;
                    case "exported-at":
                        final Long exportedAt = XmlValues.parseLong(xmlStreamReader);
                        if (exportedAt == null) {
                            logger.debug(sessionAttributeParseFailMessage,
                                    "exported-at", xmlStreamReader.getLocation().getLineNumber(), fileName, clientSession.getClientID());
                            success = false;
                            continue;
                        }
                        attributeBuilder.exportedAt(exportedAt);
                        // no default
                }
            }
        } catch (final NullPointerException | IllegalArgumentException | IllegalStateException e) {
            logger.debug("Could not parse session attribute for client with id '{}' in file '{}' because: {}",
                    clientSession.getClientID(), fileName, e.getMessage());
            return false;
        }
        // Reached only when the stream ends before the attribute end tag, and then nothing is
        // imported.
        return success;
    }

    /**
     * Reads the name and value children of one user-property element up to its end tag and returns
     * them as a pair. Null means a child could not be parsed or one of the two was absent, and the
     * caller's queued-message wording is used for the log message.
     */
    private @Nullable UserPropertyFromXML parseUserProperty(
            final @NotNull XMLStreamReader xmlStreamReader,
            final @NotNull String failMessage,
            final @NotNull String subscriberType,
            final @NotNull String clientIdOrSharedSubscriptionId,
            final @NotNull String fileName)
            throws XMLStreamException {
        String name = null;
        String value = null;
        while (xmlStreamReader.hasNext()) {
            xmlStreamReader.next();
            if (xmlStreamReader.getEventType() == XMLStreamConstants.END_ELEMENT) {
                if (xmlStreamReader.getLocalName().equals("user-property")) {
                    break;
                }
            }
            if (xmlStreamReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            // A repeated name or value element overwrites the earlier one, and any other child
            // element is ignored.
            switch (xmlStreamReader.getLocalName()) {
                case "name":
                    name = XmlValues.parseString(xmlStreamReader);
                    if (name == null) {
                        logger.debug(failMessage,
                                "name", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                        // Returning here leaves the reader inside the user-property element.
                        // importQueuedMessage then passes over the rest, since it has no name or
                        // value case and ignores every end tag except queued-message.
                        return null;
                    }
                    continue;
                case "value":
                    value = XmlValues.parseString(xmlStreamReader);
                    if (value == null) {
                        logger.debug(failMessage,
                                "value", xmlStreamReader.getLocation().getLineNumber(), fileName, subscriberType, clientIdOrSharedSubscriptionId);
                        return null;
                    }
            }
        }
        // Also reached when the stream ends before the end tag. This message carries no line
        // number or file name, unlike the per-field ones.
        if (name == null || value == null) {
            logger.debug("Could not parse queued message tag '{}' because name or value is missing. Queued message for {} '{}' will be skipped",
                    "user-property", subscriberType, clientIdOrSharedSubscriptionId);
            return null;
        }
        // Built only when both parts are present; empty strings are accepted, since only null is
        // checked.
        return new UserPropertyFromXML(name, value);
    }
}
