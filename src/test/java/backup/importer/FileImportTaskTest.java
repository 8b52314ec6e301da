/*
 * Writes a backup document in memory with a StAX writer, zips it as a single entry into a
 * temporary backup file, and runs FileImportTask on that entry synchronously. The importer appends
 * every entity it receives to imported and hands back an already-completed future, so the
 * assertions check both the contents and the order of what the task passed on. Six named counters
 * are created before any test and given to the task, and the tests read some of them afterwards.
 * runImport returns the shared success flag and checks that the separate failure flag was never
 * set.
 */
package backup.importer;

import app.backup2.XmlElementWriter;
import app.config.ConfigReader;
import app.config.ConfigurationProvider;
import cluster.dispatch.ClusterConfigProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;
import events.EventPayload;
import events.NameValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Restores the entries of a backup file, written in the export's XML format, through
 * FileImportTask into an importer that records what reaches the stores.
 */
class FileImportTaskTest {

    /**
     * JUnit creates a fresh directory for each test, so every backup file starts from an empty
     * folder.
     */
    @TempDir
    File dir;

    /**
     * Filled in the order the importer is called. JUnit's default lifecycle creates a new test
     * instance per method, so each test starts with an empty list and fresh counters.
     */
    private final List<Object> imported = new ArrayList<>();

    /**
     * Every import method goes through add, which records the entity before it returns a completed
     * future. The task therefore sees each import as finished at once, and the list order matches
     * the call order.
     */
    private final BackupImporter importer = new BackupImporter() {
        private ListenableFuture<Void> add(final Object entity) {
            imported.add(entity);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> importClientSession(final ClientSessionFromXML s) {
            return add(s);
        }

        @Override
        public ListenableFuture<Void> importSubscription(final SubscriptionFromXML s) {
            return add(s);
        }

        @Override
        public ListenableFuture<Void> importRetainedMessage(final RetainedMessageFromXML r) {
            return add(r);
        }

        @Override
        public ListenableFuture<Void> importAttribute(final AttributeFromXML a) {
            return add(a);
        }

        @Override
        public ListenableFuture<Void> importQueuedMessage(final QueuedMessageFromXML q) {
            return add(q);
        }
    };

    /**
     * The task receives this map in runImport, and the tests read the Client, Subscription and
     * Attribute entries afterwards.
     */
    private final Map<String, AtomicLong> counters = new HashMap<>();

    FileImportTaskTest() {
        // All six names are present before any import runs, so the tests can call get on any of
        // them without a null check.
        for (final String name : List.of("Attribute Counter", "Client Counter", "Client Queue Counter",
                "Retained Counter", "Shared Queue Counter", "Subscription Counter")) {
            counters.put(name, new AtomicLong());
        }
    }

    @Test
    void session_with_subscription_attribute_and_queued_message_is_restored() throws Exception {
        // One client-session root carries its values as attributes and nests three sections,
        // subscriptions, queued-messages and attributes, with one child each.
        final byte[] xml = write(writer -> {
            writer.writeStartElement("client-session");
            writer.writeAttribute("client-id-base64", "false");
            writer.writeAttribute("client-id", "client-1");
            writer.writeAttribute("disconnected-since", String.valueOf(System.currentTimeMillis()));
            writer.writeAttribute("session-expiry-interval", "3600");
            writer.writeAttribute("hivemq-version", "4.2.2");
            writer.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
            writer.writeCharacters("\n");
            writer.writeStartElement("subscriptions");
            writer.writeStartElement("subscription");
            XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);
            XmlElementWriter.writeElement(writer, true, "topic-base64", 3);
            // The leading space is deliberate: the assertion below expects the topic back
            // unchanged, so the text element must keep surrounding whitespace.
            XmlElementWriter.writeTextElement(writer, " sensors/+/temp", "topic", 3);
            XmlElementWriter.writeElement(writer, 1, "qos", 3);
            XmlElementWriter.writeElement(writer, false, "no-local", 3);
            XmlElementWriter.writeElement(writer, true, "retain-as-published", 3);
            XmlElementWriter.writeElement(writer, 2, "retain-handling", 3);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeStartElement("queued-messages");
            writer.writeStartElement("queued-message");
            XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);
            XmlElementWriter.writeElement(writer, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
            XmlElementWriter.writeElement(writer, 7, "packet-id", 3);
            XmlElementWriter.writeElement(writer, false, "from-retained-message", 3);
            XmlElementWriter.writeElement(writer, 3, "publish-id", 3);
            XmlElementWriter.writeElement(writer, "node1", "cluster-id", 3);
            XmlElementWriter.writeElement(writer, false, "topic-base64", 3);
            XmlElementWriter.writeElement(writer, "a/b", "topic", 3);
            XmlElementWriter.writeTextElement(writer, "text/plain", "content-type", 3);
            // Raw bytes go in here, and the test expects the same bytes back from getPayload.
            XmlElementWriter.writeElement(writer, "payload".getBytes(StandardCharsets.UTF_8), "message", 3);
            XmlElementWriter.writeElement(writer, false, "retained", 3);
            XmlElementWriter.writeElement(writer, false, "duplicate-delivery", 3);
            XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "timestamp", 3);
            XmlElementWriter.writeElement(writer, 1, "qos", 3);
            XmlElementWriter.writeElement(writer, 600L, "message-expiry-interval", 3);
            // The first call writes one user property with name k and value v, which the test
            // reads back through getUserPropertyFromXMLList. The second call writes the list [5],
            // which comes back as the queued message's subscription identifiers.
            XmlElementWriter.writeProperties(writer, EventPayload.of(ImmutableList.of(NameValue.of("k", "v"))), 3);
            XmlElementWriter.writeProperties(writer, ImmutableList.of(5), 3);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeStartElement("attributes");
            writer.writeStartElement("attribute");
            XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 3);
            XmlElementWriter.writeTextElement(writer, "colour", "key", 3);
            XmlElementWriter.writeElement(writer, new byte[]{1, 2, 3}, "value", 3);
            XmlElementWriter.writeElement(writer, 42L, "timestamp", 3);
            writer.writeEndElement();
            writer.writeEndElement();
            // Closes the client-session root, the last element still open.
            writer.writeEndElement();
        });

        // The entry sits under the client-sessions folder, and a true result means the success
        // flag was still set after the whole file ran.
        assertTrue(runImport("client-sessions/node1-client-1-0.xml", xml));

        // Four entities arrive in the order session, subscription, queued message, attribute,
        // which is the order of the sections in the XML.
        assertEquals(4, imported.size());
        final ClientSessionFromXML session = (ClientSessionFromXML) imported.get(0);
        assertEquals("client-1", session.getClientID());
        assertEquals(3600, session.getSessionExpiry());
        final SubscriptionFromXML subscription = (SubscriptionFromXML) imported.get(1);
        assertEquals(" sensors/+/temp", subscription.getTopic());
        assertEquals(1, subscription.getQos());
        assertTrue(subscription.isRetainAsPublished());
        assertEquals(2, subscription.getRetainHandling());
        final QueuedMessageFromXML queued = (QueuedMessageFromXML) imported.get(2);
        // The queue id is the session's client id and the message is not shared, so it belongs to
        // the client's own queue.
        assertEquals("client-1", queued.getQueueId());
        assertFalse(queued.isShared());
        assertEquals("a/b", queued.getTopic());
        assertEquals("text/plain", queued.getContentTypeDecoded());
        assertArrayEquals("payload".getBytes(StandardCharsets.UTF_8), queued.getPayload());
        assertEquals(7, queued.getPacketId());
        assertEquals("v", queued.getUserPropertyFromXMLList().get(0).getValueDecoded());
        assertEquals(List.of(5), queued.getSubscriptionIdentifiers());
        final AttributeFromXML attribute = (AttributeFromXML) imported.get(3);
        assertEquals("colour", attribute.getKeyDecoded());
        assertArrayEquals(new byte[]{1, 2, 3}, attribute.getValue());
        // Each restored session, subscription and attribute adds one to its counter. The queue
        // counters are not checked here.
        assertEquals(1, counters.get("Client Counter").get());
        assertEquals(1, counters.get("Subscription Counter").get());
        assertEquals(1, counters.get("Attribute Counter").get());
    }

    @Test
    void retained_messages_are_read_one_by_one_and_an_invalid_one_fails_the_file() throws Exception {
        // The root carries the version attribute and holds two messages. The second uses QoS 5,
        // the entry that should be rejected.
        final byte[] xml = write(writer -> {
            writer.writeStartElement("retained-messages");
            writer.writeAttribute("hivemq-version", "4.2.2");
            writer.writeCharacters("\n");
            retained(writer, "home/light", 1);
            retained(writer, "home/door", 5);
            writer.writeEndElement();
        });

        // false means the invalid second message cleared the success flag. runImport has already
        // checked that the failure flag stayed false.
        assertFalse(runImport("retained-messages/node1-retained-messages-0.xml", xml));

        // The first message reached the importer before the second was rejected, which shows the
        // messages are read and imported one at a time rather than validated as a whole file
        // first.
        assertEquals(1, imported.size());
        final RetainedMessageFromXML message = (RetainedMessageFromXML) imported.get(0);
        assertEquals("home/light", message.getTopic());
        assertArrayEquals("on".getBytes(StandardCharsets.UTF_8), message.getMessageAsBytes());
        assertEquals("n", message.getUserProperties().get(0).getNameDecoded());
        // The version comes from the root element's attribute, not from the message element
        // itself.
        assertEquals("4.2.2", message.getHivemqVersion());
    }

    /**
     * Writes one retained message with payload "on" and user property n=m, varying only the topic
     * and QoS. The expiry 4_294_967_295 is the largest unsigned 32-bit value.
     */
    private static void retained(final XMLStreamWriter writer, final String topic, final int qos) throws Exception {
        writer.writeStartElement("retained-message");
        XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "exported-at", 2);
        XmlElementWriter.writeElement(writer, false, "topic-base64", 2);
        XmlElementWriter.writeElement(writer, topic, "topic", 2);
        XmlElementWriter.writeElement(writer, System.currentTimeMillis(), "timestamp", 2);
        XmlElementWriter.writeElement(writer, "on".getBytes(StandardCharsets.UTF_8), "message", 2);
        XmlElementWriter.writeElement(writer, qos, "qos", 2);
        XmlElementWriter.writeElement(writer, 4_294_967_295L, "message-expiry-interval", 2);
        XmlElementWriter.writeElement(writer, EventPayload.of(ImmutableList.of(NameValue.of("n", "m"))), 2);
        writer.writeEndElement();
    }

    /**
     * Lets a lambda throw the checked exceptions of XMLStreamWriter, which
     * java.util.function.Consumer would not allow.
     */
    private interface Body {
        void write(XMLStreamWriter writer) throws Exception;
    }

    private static byte[] write(final Body body) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        // Wraps the body in a UTF-8, XML 1.0 document. writeEndDocument closes any elements the
        // body left open.
        writer.writeStartDocument("UTF-8", "1.0");
        body.write(writer);
        writer.writeEndDocument();
        // The writer must be closed before toByteArray, so buffered output has reached the stream.
        writer.close();
        return out.toByteArray();
    }

    /**
     * Each call writes the same file name in the test's directory. The zip stream is closed by its
     * try block before ZipFile opens the file, so the archive is complete when it is read.
     */
    private boolean runImport(final String entryName, final byte[] xml) throws Exception {
        final File backup = new File(dir, "20240101-120000.backup");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(xml);
            zip.closeEntry();
        }
        // The configuration comes from empty Properties, so only default values apply.
        final ConfigReader config = new ConfigReader(new Properties());
        final ConfigurationProvider context = new ConfigurationProvider(new ClusterConfigProvider(config), config);
        // The task reports through these two flags: succeeded starts true and failed starts false.
        final AtomicBoolean succeeded = new AtomicBoolean(true);
        final AtomicBoolean failed = new AtomicBoolean(false);
        try (ZipFile zipFile = new ZipFile(backup)) {
            // run is called directly on the test thread, so every import has finished before the
            // ZipFile is closed and before the assertions run.
            new FileImportTask(context, importer, zipFile.getEntry(entryName), zipFile, succeeded, backup,
                    System.currentTimeMillis(), failed, counters).run();
        }
        // Even the file with a rejected entry must leave this flag false. A bad entity clears
        // succeeded only.
        assertFalse(failed.get());
        return succeeded.get();
    }
}
