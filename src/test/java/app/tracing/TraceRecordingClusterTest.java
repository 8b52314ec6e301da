/*
 * Runs two nodes in one JVM that form a cluster over loopback, and checks that trace recordings
 * are shared between them. The first test starts a recording on one node and feeds the same
 * PUBLISH to both nodes' RecordingListener. It then stops the task monitors and the recording. It
 * expects the second node's trace file to hold the publish, and the first node's download zip to
 * hold one rec.trace per node id. The second test removes, on one node, a recording started on the
 * other, and checks that it is gone there, file included.
 */
package app.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.tracing.recording.RecordingService;
import cluster.dispatch.NodeIdentity;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import download.DownloadService;
import options.MutableOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import packets.Packet;
import publish.PublishFactory;
import publish.PublishMessage;
import tasks.TaskMonitor;
import tracing.RecordingListener;
import traceconfig.ClientConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Two nodes on loopback: a recording started on one node is recorded on the other too, and the
 * download on the first node pulls the files of both into one zip.
 */
class TraceRecordingClusterTest {

    /**
     * Member list for the first test's two nodes; the second test uses other ports, so its cluster
     * is separate.
     */
    private static final String MEMBERS = "127.0.0.1[7920],127.0.0.1[7921]";

    @TempDir
    File dataDir;

    /**
     * This helper also starts each node's TaskMonitor; the nodes of the second test are built
     * without it.
     */
    private Injector node(final String folder, final int port) throws Exception {
        final Injector injector = TestNodes.node(new File(dataDir, folder), "trace-test", port, MEMBERS);
        injector.getInstance(TaskMonitor.class).start();
        return injector;
    }

    @Test
    void recordingStartedOnOneNodeIsRecordedAndDownloadedFromBoth() throws Exception {
        final Injector first = node("first", 7920);
        final Injector second = node("second", 7921);
        try {
            // Waits until the first node counts two nodes, so the recording start can reach the
            // second node.
            TestNodes.awaitNodes(first, 2);
            first.getInstance(RecordingService.class).startRecording(config("rec"));
            // The recording must be present on the second node as soon as startRecording returns,
            // with no waiting.
            assertTrue(second.getInstance(RecordingService.class).findRecording("rec").isPresent());

            // Only the client id of this option is set; the other fields are null or false.
            final MutableOption client = new MutableOption("client-1", null, null, null, false, null, null, null);
            final PublishMessage publish = new PublishFactory.PublishBuilder().topic("a/b")
                    .payload("x".getBytes(StandardCharsets.UTF_8)).build();
            // The publish is handed straight to each node's listener, so each node's trace has the
            // packet to record.
            first.getInstance(RecordingListener.class).onPacket(client, publish, RecordingListener.ListenerStage.INBOUND);
            second.getInstance(RecordingListener.class).onPacket(client, publish, RecordingListener.ListenerStage.INBOUND);
            // Both task monitors are stopped, waiting up to five seconds each, before the
            // recording is stopped and the second node's trace file is read.
            first.getInstance(TaskMonitor.class).stop().get(5, TimeUnit.SECONDS);
            second.getInstance(TaskMonitor.class).stop().get(5, TimeUnit.SECONDS);
            final RecordingService recordings = first.getInstance(RecordingService.class);
            recordings.stopRecording(recordings.findRecording("rec").get());
            assertTrue(second.getInstance(RecordingService.class).findRecording("rec").get().isStopped());
            final String secondTrace = new String(Files.readAllBytes(new File(dataDir, "second/recordings/rec.trace").toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(secondTrace.contains("PUBLISH topic: 'a/b'"), secondTrace);

            // zip yields the path of the written zip file; the test waits up to twenty seconds for
            // it.
            final String zipPath = first.getInstance(DownloadService.class).zip("rec", "d1").get(20, TimeUnit.SECONDS);
            final List<String> names = new ArrayList<>();
            try (ZipFile zip = new ZipFile(zipPath)) {
                zip.stream().forEach(entry -> names.add(entry.getName()));
            }
            Collections.sort(names);
            // Entry names are node id plus file name, and their order is not fixed, so both lists
            // are sorted before comparing.
            final List<String> expected = new ArrayList<>(List.of(
                    first.getInstance(NodeIdentity.class).getNodeId() + "/rec.trace",
                    second.getInstance(NodeIdentity.class).getNodeId() + "/rec.trace"));
            Collections.sort(expected);
            assertEquals(expected, names);
        } finally {
            // Disconnects the nodes, second then first, even when an assertion fails.
            TestNodes.disconnect(second, first);
        }
    }

    @Test
    void recordingDeletedOnOneNodeIsGoneOnBoth() throws Exception {
        final String members = "127.0.0.1[21920],127.0.0.1[21921]";
        final Injector first = TestNodes.node(new File(dataDir, "first"), "trace-delete-test", 21920, members);
        final Injector second = TestNodes.node(new File(dataDir, "second"), "trace-delete-test", 21921, members);
        try {
            TestNodes.awaitNodes(first, 2);
            // Started on the second node and removed on the first, the reverse of the first test.
            second.getInstance(RecordingService.class).startRecording(config("rec"));
            final RecordingService recordings = first.getInstance(RecordingService.class);
            recordings.removeRecording(recordings.findRecording("rec").get());
            assertFalse(second.getInstance(RecordingService.class).findRecording("rec").isPresent());
            // Removal also deletes the trace file in the second node's recordings folder.
            assertFalse(new File(dataDir, "second/recordings/rec.trace").exists());

            // the second node then sends all its recordings again
            second.getInstance(RecordingService.class).startRecording(config("rec-2"));
            // rec-2 arrives from the second node while rec stays absent on the first, so the
            // resend does not bring back the removed recording.
            assertFalse(recordings.findRecording("rec").isPresent());
            assertTrue(recordings.findRecording("rec-2").isPresent());
        } finally {
            TestNodes.disconnect(second, first);
        }
    }

    /**
     * Recording of PUBLISH packets from one minute ago to one hour ahead, with no client ids set.
     */
    private static ClientConfig config(final String name) {
        return new ClientConfig.Builder().name(name).startTime(LocalDateTime.now().minusMinutes(1))
                .endTime(LocalDateTime.now().plusHours(1)).messageTypes(ImmutableSet.<Class<? extends Packet>>of(PublishMessage.class))
                .build();
    }
}
