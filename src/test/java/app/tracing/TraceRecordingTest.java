/*
 * Tests trace recordings on a node built from NodeModule and DownloadModule with a temporary data
 * folder. Each test starts the TaskMonitor and starts a recording through RecordingService. It
 * then feeds publish packets straight into the RecordingListener as inbound packets from one fixed
 * client. Assertions read the recording's trace file under the data folder, and most tests first
 * call stopLoop so the loop has finished before the file is read. stopLoop also runs after every
 * test, so a test that already called it stops the monitor a second time.
 */
package app.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.NodeModule;
import app.TestNodes;
import app.config.ConfigReader;
import app.tracing.recording.FileTraceRecording;
import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecording;
import bindings.DownloadModule;
import cluster.dispatch.NodeIdentity;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import download.DownloadService;
import options.MutableOption;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import packets.Packet;
import publish.PublishFactory;
import publish.PublishMessage;
import tasks.TaskMonitor;
import tracing.RecordingListener;
import tracing.RecordingRegistry;
import traceconfig.ClientConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * A node's trace recordings as the node wires them (NodeModule with DownloadModule): packets go
 * through the RecordingListener to the event loop and into the recording's file.
 */
class TraceRecordingTest {

    /**
     * JUnit creates a fresh folder for each test; it becomes the node's data.folder, so every
     * trace file and zip of a test lands under it.
     */
    @TempDir
    File dataDir;

    private Injector injector;
    private RecordingService recordings;
    private RecordingListener listener;
    /**
     * Passed as the packet's source for every publish in this class; only its first argument,
     * "client-1", is set to a value that is not null or false.
     */
    private final MutableOption client = new MutableOption("client-1", null, null, null, false, null, null, null);

    @BeforeEach
    void startNode() {
        // The node reads its settings from TestNodes with data.folder pointed at the temporary
        // folder; DownloadModule adds the bindings that DownloadService needs in the zip test.
        injector = Guice.createInjector(new NodeModule(new ConfigReader(TestNodes.settings("data.folder", dataDir.getPath()))),
                new DownloadModule());
        // The TaskMonitor started here is the loop that stopLoop stops again after the test.
        injector.getInstance(TaskMonitor.class).start();
        recordings = injector.getInstance(RecordingService.class);
        listener = injector.getInstance(RecordingListener.class);
    }

    @AfterEach
    void stopLoop() throws Exception {
        // stop() returns a future; waiting up to five seconds makes the test fail with a timeout
        // instead of leaving the loop running.
        injector.getInstance(TaskMonitor.class).stop().get(5, TimeUnit.SECONDS);
    }

    /**
     * The start time lies one minute in the past, so the recording is active at once. It keeps
     * only PublishMessage packets whose topic matches the regex "sensors/.*". The lookup by name
     * throws if no recording of that name was started.
     */
    private TraceRecording record(final String name, final LocalDateTime end) {
        recordings.startRecording(new ClientConfig.Builder().name(name)
                .startTime(LocalDateTime.now().minusMinutes(1)).endTime(end)
                .topics(ImmutableSet.of("sensors/.*"))
                .messageTypes(ImmutableSet.<Class<? extends Packet>>of(PublishMessage.class)).build());
        return recordings.findRecording(name).get();
    }

    private void publish(final String topic) {
        // Every packet carries the same five-byte UTF-8 payload "hello" and enters at the INBOUND
        // stage, as a packet received from the client would.
        listener.onPacket(client, new PublishFactory.PublishBuilder().topic(topic)
                .payload("hello".getBytes(StandardCharsets.UTF_8)).build(), RecordingListener.ListenerStage.INBOUND);
    }

    private String traceFile(final String name) throws Exception {
        // The trace lives at data folder / RECORDINGS_DIR / name + TRACE_FILE_EXTENSION and is
        // read whole as UTF-8; a missing file makes the read throw.
        return new String(Files.readAllBytes(new File(new File(dataDir, FileTraceRecording.RECORDINGS_DIR),
                name + FileTraceRecording.TRACE_FILE_EXTENSION).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void topicFilterWritesMatchingPublishAndSkipsOther() throws Exception {
        // An end time one hour ahead keeps the recording running for the whole test.
        record("rec1", LocalDateTime.now().plusHours(1));
        publish("sensors/temp");
        publish("other/topic");
        stopLoop();

        final String trace = traceFile("rec1");
        // The whole trace is passed as the assertion message, so a failure prints what was
        // written.
        assertTrue(trace.contains("PUBLISH topic: 'sensors/temp'"), trace);
        assertFalse(trace.contains("other/topic"), trace);
    }

    @Test
    void recordingStopsAtItsEndTime() throws Exception {
        // The recording ends one second after now: sensors/a comes before that end, and sensors/b
        // comes 1.5 s later, after it.
        final TraceRecording recording = record("rec2", LocalDateTime.now().plusSeconds(1));
        publish("sensors/a");
        Thread.sleep(1500);
        publish("sensors/b");
        // Polls up to 50 × 100 ms = 5 s until the recording reports itself stopped; sensors/c is
        // then sent after the stop.
        for (int i = 0; i < 50 && !recording.isStopped(); i++) {
            Thread.sleep(100);
        }
        publish("sensors/c");
        stopLoop();

        assertTrue(recording.isStopped());
        assertFalse(recording.isAborted());
        assertEquals(1, recordings.getStoppedRecordings().size());
        final String trace = traceFile("rec2");
        assertTrue(trace.contains("sensors/a"), trace);
        assertFalse(trace.contains("sensors/b"), trace);
        assertFalse(trace.contains("sensors/c"), trace);
    }

    @Test
    void recordingWithoutPacketsStopsAtItsEndTime() throws Exception {
        // No packet arrives here, so the stop must come from the end time alone, within the same 5
        // s polling limit.
        final TraceRecording recording = record("rec4", LocalDateTime.now().plusSeconds(1));
        for (int i = 0; i < 50 && !recording.isStopped(); i++) {
            Thread.sleep(100);
        }

        // Copying into a List makes the comparison check that exactly one recording has stopped
        // and that it is this one.
        assertEquals(List.of(recording), List.copyOf(recordings.getStoppedRecordings()));
    }

    @Test
    void recordingThatThrowsLeavesTheLoopRunning() throws Exception {
        // rec5 is registered first; the anonymous recording is then added directly to the
        // registry, and its onPacket throws for every packet.
        record("rec5", LocalDateTime.now().plusHours(1));
        final ClientConfig config = new ClientConfig.Builder().name("failing")
                .startTime(LocalDateTime.now().minusMinutes(1)).endTime(LocalDateTime.now().plusHours(1)).build();
        injector.getInstance(RecordingRegistry.class).register(new TraceRecording() {
            public ClientConfig getClientConfig() { return config; }
            public boolean isStopped() { return false; }
            public boolean isAborted() { return false; }
            public void abort() { }
            public void stop() { }
            public void onPacket(final MutableOption publish, final Packet packet, final RecordingListener.ListenerStage context) {
                throw new IllegalStateException("write failed");
            }
        });
        publish("sensors/first");
        publish("sensors/second");
        stopLoop();

        // rec5 must still hold the second packet, so the exception thrown for the first packet did
        // not stop later packets from reaching rec5.
        assertTrue(traceFile("rec5").contains("sensors/second"), traceFile("rec5"));
    }

    @Test
    void zipOfStoppedRecordingHoldsItsFiles() throws Exception {
        // The loop is stopped first and the recording is then stopped by hand, so the zip is built
        // from a stopped recording.
        final TraceRecording recording = record("rec3", LocalDateTime.now().plusHours(1));
        publish("sensors/x");
        stopLoop();
        recordings.stopRecording(recording);

        // Zips recording "rec3" under the id "d1" and waits up to 10 s for the path of the zip
        // file.
        final String zipPath = injector.getInstance(DownloadService.class).zip("rec3", "d1").get(10, TimeUnit.SECONDS);

        final List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        final String node = injector.getInstance(NodeIdentity.class).getNodeId();
        // Exactly one entry is expected, the trace file inside a folder named after this node's
        // id.
        assertEquals(List.of(node + "/rec3.trace"), names);
    }
}
