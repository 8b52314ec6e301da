/*
 * Tests node backups created through BackupService and restored through ImportListener. Each node
 * gets its own folder under the temporary data folder and its own port, and its member list names
 * only its own address, except for the two-node test. A backup file is found from a listed entry:
 * its timestamp names the folder inside the backup folder and its file name names the file. The
 * tests check restore results, data read back through the stores, MQTT delivery after a restore,
 * the contents of the zip, the files left in the folder and a second export started while one
 * runs. Every future is awaited for at most 30 s.
 */
package backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.TestNodes;
import app.backup2.BackupService;
import app.backup2.DataExport;
import app.binding.ClientSessionStore;
import app.binding.SubscriptionStore;
import app.clientqueue.AsyncEntryStore;
import app.connect.MqttListener;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import backup.importer.ImportListener;
import backup.importer.ImportResult;
import backup.messages.ScopedKey;
import backupdata.BackupEntry;
import clientsession.AttributeValue;
import com.google.inject.Injector;
import com.google.inject.Key;
import directories.BackupDirectories;
import export.RetainedMessagesExporter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import mqtt.Qos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.MessageQueue;
import publish.PublishFactory;
import qualifiers.Qualifier;
import scope.ClientScope;
import subscription.Subscription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import util.UiUtils;

/**
 * A backup of a lone node built as the node's start builds it: created
 * through the backup service, refused by the node that holds data, restored into an empty node,
 * listed and deleted.
 */
class BackupRestoreTest {

    @TempDir
    File dataDir;

    /**
     * The cluster name "backup-test-" + name differs for each node, and the member list holds only
     * the node itself, so each node forms a cluster alone.
     */
    private Injector node(final String name, final int port) throws Exception {
        return TestNodes.node(new File(dataDir, name), "backup-test-" + name, port, "127.0.0.1[" + port + "]",
                "data-backup.disk-space.threshold", "0");
    }

    /**
     * The backup file of the only backup of the node.
     */
    private static File backupFile(final Injector node) throws Exception {
        // Uses the first listed backup. Its timestamp is converted to local date-time and
        // formatted yyyyMMdd-HHmmss to name the folder that holds the file.
        final BackupEntry entry = get(node.getInstance(BackupService.class).listBackups()).get(0);
        return new File(new File(node.getInstance(BackupDirectories.class).getBackupFolder(),
                UiUtils.toLocalDateTime(entry.getTimestamp()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))), entry.getFileName());
    }

    private static <T> T get(final com.google.common.util.concurrent.ListenableFuture<T> future) throws Exception {
        // A future that does not finish within 30 s fails the test with a timeout.
        return future.get(30, TimeUnit.SECONDS);
    }

    @Test
    void backupOfALoneNodeRestoresIntoAnEmptyNodeAndIsDeleted() throws Exception {
        final Injector source = node("source", 7940);
        final String sourceNode = source.getInstance(cluster.dispatch.NodeIdentity.class).getNodeId();
        get(source.getInstance(ClientSessionStore.class).putSession("client-1",
                new AttributeValue(false, sourceNode, 3600), System.currentTimeMillis()));
        get(source.getInstance(SubscriptionStore.class).subscribe("client-1", new Subscription("a/b", Qos.fromNumber(1))));

        final BackupService backups = source.getInstance(BackupService.class);
        final ScopedKey created = get(backups.createBackup());
        assertEquals(DataExport.FINISHED, created.getState());

        final List<BackupEntry> listed = get(backups.listBackups());
        assertEquals(1, listed.size());
        final BackupEntry entry = listed.get(0);
        final File folder = new File(source.getInstance(BackupDirectories.class).getBackupFolder(),
                UiUtils.toLocalDateTime(entry.getTimestamp()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        final File backupFile = new File(folder, entry.getFileName());
        assertTrue(backupFile.isFile());
        // Restoring into the node that already holds this data is refused with
        // FAILED_PREREQUISITES, while the empty target node accepts the same file.
        assertEquals(ImportResult.FAILED_PREREQUISITES, get(source.getInstance(ImportListener.class).restore(backupFile)));

        final Injector target = node("target", 7941);
        assertEquals(ImportResult.FINISHED, get(target.getInstance(ImportListener.class).restore(backupFile)));

        final AttributeValue session = get(target.getInstance(ClientSessionStore.class).lookup("client-1"));
        // The session keeps its 3600 expiry, and the single subscription a/b comes back.
        assertEquals(3600, session.getSessionExpiryInterval());
        final Set<Subscription> subscriptions = get(target.getInstance(SubscriptionStore.class).getSubscriptions("client-1"));
        assertEquals(1, subscriptions.size());
        assertEquals("a/b", subscriptions.iterator().next().getTopic());

        // Deleting returns true and removes both the list entry and the file on disk.
        assertTrue(get(backups.deleteBackup(entry.getTimestamp(), entry.getFile())));
        assertTrue(get(backups.listBackups()).isEmpty());
        assertFalse(backupFile.exists());
    }

    @Test
    void backupOfAnEmptyNodeFinishesAndDownloadsIntoTmp() throws Exception {
        final Injector node = node("empty", 19100);
        final BackupService backups = node.getInstance(BackupService.class);
        assertEquals(DataExport.FINISHED, get(backups.createBackup()).getState());
        final BackupEntry entry = get(backups.listBackups()).get(0);

        final File downloaded = new File(get(node.getInstance(BackupDownloader.class).download(entry, "download-1")));
        assertEquals(new File(node.getInstance(BackupDirectories.class).getDataFolder(), "tmp/download-1/" + entry.getFileName()),
                downloaded);
        assertEquals(entry.getSize(), downloaded.length());
    }

    @Test
    void queuedMessagesWithoutExpiryComeBackAfterARestore() throws Exception {
        final NioEventLoopGroup group = new NioEventLoopGroup(1);
        // Two lone nodes with MQTT listeners on 27101 and 27103, so the restored session can be
        // checked by a real client.
        final Injector source = TestNodes.node(new File(dataDir, "queued-source"), "backup-test-queued-source", 27100,
                "127.0.0.1[27100]", "data-backup.disk-space.threshold", "0", "mqtt.listener.port", "27101");
        final Injector target = TestNodes.node(new File(dataDir, "queued-target"), "backup-test-queued-target", 27102,
                "127.0.0.1[27102]", "data-backup.disk-space.threshold", "0", "mqtt.listener.port", "27103");
        try {
            // an MQTT 3 message queued for an offline persistent session, and one in a shared queue
            final java.net.InetSocketAddress sourceAddress = source.getInstance(MqttListener.class).start();
            // A persistent session subscribes to q/# and disconnects. The loop then polls every 50
            // ms, with no limit, until the node marks the session as disconnected, so the next
            // publish is queued for it.
            final TestNodes.MqttClient offline = new TestNodes.MqttClient(group, sourceAddress, "sub", MqttVersion.MQTT_3_1_1, false);
            offline.subscribe("q/#");
            offline.channel.close().sync();
            while (get(source.getInstance(ClientSessionStore.class).lookup("sub")).isConnected()) {
                Thread.sleep(50);
            }
            final TestNodes.MqttClient publisher = new TestNodes.MqttClient(group, sourceAddress, "pub", MqttVersion.MQTT_3_1_1, true);
            publisher.publish("q/1", "queued", false);
            assertEquals(MqttMessageType.PUBACK, publisher.next().fixedHeader().messageType());
            get(source.getInstance(AsyncEntryStore.class).scheduleInsert("group/s/#", true, new PublishFactory.PublishBuilder()
                    .topic("s/1").qos(Qos.AT_LEAST_ONCE).payload("shared".getBytes(StandardCharsets.UTF_8)).build()));
            Thread.sleep(500);
            assertEquals(DataExport.FINISHED, get(source.getInstance(BackupService.class).createBackup()).getState());

            assertEquals(ImportResult.FINISHED, get(target.getInstance(ImportListener.class).restore(backupFile(source))));
            final TestNodes.MqttClient back = new TestNodes.MqttClient(group, target.getInstance(MqttListener.class).start(), "sub",
                    MqttVersion.MQTT_3_1_1, false);
            // After reconnecting without a clean session to the target node, the first message the
            // client reads must be the queued publish.
            final MqttPublishMessage publish = (MqttPublishMessage) back.next();
            assertEquals("queued", publish.payload().toString(StandardCharsets.UTF_8));
            // Polls up to 10 messages from the shared queue; exactly one, "shared", must have been
            // restored.
            final List<publish.PublishMessage> shared = get(target.getInstance(MessageQueue.class).poll("group/s/#", 10));
            assertEquals(1, shared.size());
            assertEquals("shared", new String(shared.get(0).getPayload(), StandardCharsets.UTF_8));
        } finally {
            group.shutdownGracefully();
            // the nodes' shutdown hooks are not run: they would abort the exports of the other tests
            source.getInstance(MqttListener.class).stop();
            target.getInstance(MqttListener.class).stop();
        }
    }

    @Test
    void aSharedQueueHeldByTwoNodesIsBackedUpOnce() throws Exception {
        final String members = "127.0.0.1[23701],127.0.0.1[23702]";
        final Injector first = TestNodes.node(new File(dataDir, "shared-1"), "backup-test-shared", 23701, members,
                "data-backup.disk-space.threshold", "0");
        final Injector second = TestNodes.node(new File(dataDir, "shared-2"), "backup-test-shared", 23702, members,
                "data-backup.disk-space.threshold", "0");
        try {
            final String secondId = second.getInstance(cluster.dispatch.NodeIdentity.class).getNodeId();
            // Waits up to 100 × 100 ms = 10 s until the first node sees the second as RUNNING.
            for (int i = 0; i < 100 && first.getInstance(ClusterStateNotifier.class).getState(secondId) != ClusterState.RUNNING; i++) {
                Thread.sleep(100);
            }
            // the messages are added on the queue's owner, which replicates them
            final Injector owner = secondId.equals(first.getInstance(Key.get(ClientScope.class, Qualifier.class)).getOwner("g/q/s"))
                    ? second : first;
            // Three messages, m0 to m2, are added to queue "g/q/s".
            for (int i = 0; i < 3; i++) {
                get(owner.getInstance(AsyncEntryStore.class).scheduleInsert("g/q/s", true, new PublishFactory.PublishBuilder()
                        .topic("q/s").qos(Qos.AT_LEAST_ONCE).payload(("m" + i).getBytes(StandardCharsets.UTF_8)).build()));
            }
            assertEquals(DataExport.FINISHED, get(first.getInstance(BackupService.class).createBackup()).getState());

            int queued = 0;
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(backupFile(first))) {
                for (final java.util.zip.ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.getName().startsWith("shared-subscriptions/")) {
                        // Counts "<queued-message>" in every entry under shared-subscriptions/.
                        // Splitting with limit -1 keeps trailing empty pieces, so pieces − 1
                        // equals the number of occurrences; "a<queued-message>b<queued-message>"
                        // splits into 3 pieces, which counts 2.
                        queued += new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8)
                                .split("<queued-message>", -1).length - 1;
                    }
                }
            }
            // Three means each message appears once, although the queue is held on both nodes.
            assertEquals(3, queued);
        } finally {
            TestNodes.disconnect(second, first);
        }
    }

    @Test
    void aRestoreAfterAFileThatFailedToReadStillImports() throws Exception {
        final Injector source = node("again-source", 27106);
        get(source.getInstance(ClientSessionStore.class).putSession("client-1", new AttributeValue(false,
                source.getInstance(cluster.dispatch.NodeIdentity.class).getNodeId(), 3600), System.currentTimeMillis()));
        assertEquals(DataExport.FINISHED, get(source.getInstance(BackupService.class).createBackup()).getState());
        // a backup whose only file is no XML: reading it fails and stops that restore
        final File broken = new File(dataDir, "broken.backup");
        // The zip's single entry has a client-session file name but holds text that is not XML.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(broken))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("client-sessions/node-client-session-0.xml"));
            zip.write("no xml".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        final Injector target = node("again-target", 27107);
        // The broken file is reported as FINISHED_NOTHING_TO_IMPORT, and a restore of a good
        // backup afterwards on the same node still finishes and brings the session back.
        assertEquals(ImportResult.FINISHED_NOTHING_TO_IMPORT, get(target.getInstance(ImportListener.class).restore(broken)));
        assertEquals(ImportResult.FINISHED, get(target.getInstance(ImportListener.class).restore(backupFile(source))));
        assertEquals(3600, get(target.getInstance(ClientSessionStore.class).lookup("client-1")).getSessionExpiryInterval());
    }

    @Test
    void backupWaitsForALocalExportSlowerThanTheRequestTimeout() throws Exception {
        // The cluster request default timeout is lowered to 200; 300 sessions, each with one
        // subscription, make the export slower than that.
        final Injector node = TestNodes.node(new File(dataDir, "slow"), "backup-test-slow", 27104, "127.0.0.1[27104]",
                "data-backup.disk-space.threshold", "0", "cluster.request.default_timeout", "200");
        // sessions enough for an export slower than the request timeout
        final String nodeId = node.getInstance(cluster.dispatch.NodeIdentity.class).getNodeId();
        for (int i = 0; i < 300; i++) {
            get(node.getInstance(ClientSessionStore.class).putSession("client-" + i, new AttributeValue(false, nodeId, 3600),
                    System.currentTimeMillis()));
            get(node.getInstance(SubscriptionStore.class).subscribe("client-" + i, new Subscription("a/" + i, Qos.fromNumber(1))));
        }
        assertEquals(DataExport.FINISHED, get(node.getInstance(BackupService.class).createBackup()).getState());
        // only the backup file is left in its folder (the parts are removed once every node heard of the end)
        final File[] folders = node.getInstance(BackupDirectories.class).getBackupFolder().listFiles();
        // The backup folder must hold exactly one backup folder.
        assertEquals(1, folders.length);
        // Polls up to 50 × 100 ms = 5 s while that folder still holds more than one file.
        for (int i = 0; i < 50 && folders[0].listFiles().length > 1; i++) {
            Thread.sleep(100);
        }
        // Only <folder>/<folder name>.backup may remain.
        assertEquals(List.of(new File(folders[0], folders[0].getName() + ".backup")), List.of(folders[0].listFiles()));
    }

    @Test
    void aSecondExportWhileOneRunsLeavesTheRunningExportsFolder() throws Exception {
        final RetainedMessagesExporter exporter = node("busy", 27108).getInstance(RetainedMessagesExporter.class);
        final File running = new File(dataDir, "running");
        running.mkdirs();
        // The first export, id 1, writes into "running" and is not awaited.
        final com.google.common.util.concurrent.ListenableFuture<DataExport> first =
                exporter.startExport(1L, app.backup2.DataExportService.ExportedDataType.RETAINED_MESSAGE, running);
        final DataExport second = get(exporter.startExport(2L, app.backup2.DataExportService.ExportedDataType.RETAINED_MESSAGE,
                new File(dataDir, "other")));
        // only while the first export still runs
        assumeTrue(second == DataExport.ALREADY_RUNNING);
        // The exporter still reports the first export's folder, not "other".
        assertEquals(running, exporter.getExportFile());
        get(first);
    }
}
