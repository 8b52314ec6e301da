package app.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chunks.ChunkStore;
import app.config.ConfigReader;
import app.tracing.event.TraceRecordingEventLoop;
import app.tracing.recording.FileTraceRecording;
import app.tracing.recording.TraceRecording;
import app.tracing.recording.TraceRecordingFactoryImpl;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;
import directories.BackupDirectories;
import download.DownloadService;
import events.EventBus;
import hooks.ShutdownHookImpl;
import options.MutableOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import packets.Packet;
import publish.PublishMessage;
import tasks.TaskMonitorImpl;
import tasks.TaskQueueImpl;
import tracing.RecordingListener;
import traceconfig.ClientConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

class TraceRecordingTest {

    @TempDir
    File dataDir;

    private final ConfigReader config = new ConfigReader(new Properties());
    private final TaskQueueImpl registry = new TaskQueueImpl();
    private final MutableOption client = new MutableOption("client-1", null, null, null, false, null, null, null);

    private TraceRecording record(final String name, final LocalDateTime end) {
        final BackupDirectories directories = new BackupDirectories(dataDir);
        final ClientConfig clientConfig = new ClientConfig.Builder().name(name)
                .startTime(LocalDateTime.now().minusMinutes(1)).endTime(end)
                .topics(ImmutableSet.of("sensors/.*"))
                .messageTypes(ImmutableSet.<Class<? extends Packet>>of(PublishMessage.class)).build();
        final TraceRecording recording = new TraceRecordingFactoryImpl(() -> config, () -> directories, MetricRegistry::new)
                .createRecording(clientConfig);
        registry.register(recording);
        return recording;
    }

    private TaskMonitorImpl startLoop() {
        final TaskMonitorImpl loop = new TaskMonitorImpl(config, registry, new ShutdownHookImpl(), new shutdown.ShutdownHookRegistry());
        loop.start();
        return loop;
    }

    private static PublishMessage publish(final String topic) {
        return new PublishMessage(topic, "hello".getBytes(StandardCharsets.UTF_8));
    }

    private String traceFile(final String name) throws Exception {
        return new String(Files.readAllBytes(new File(new File(dataDir, FileTraceRecording.RECORDINGS_DIR),
                name + FileTraceRecording.TRACE_FILE_EXTENSION).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void topicFilterWritesMatchingPublishAndSkipsOther() throws Exception {
        final TraceRecording recording = record("rec1", LocalDateTime.now().plusHours(1));
        final TaskMonitorImpl loop = startLoop();
        loop.onPacket(client, publish("sensors/temp"), RecordingListener.ListenerStage.INBOUND);
        loop.onPacket(client, publish("other/topic"), RecordingListener.ListenerStage.INBOUND);
        loop.stop().get(5, TimeUnit.SECONDS);
        recording.stop();

        final String trace = traceFile("rec1");
        assertTrue(trace.contains("PUBLISH topic: 'sensors/temp'"), trace);
        assertFalse(trace.contains("other/topic"), trace);
    }

    @Test
    void recordingStopsAtItsEndTime() throws Exception {
        final TraceRecording recording = record("rec2", LocalDateTime.now().plusSeconds(1));
        final TaskMonitorImpl loop = startLoop();
        loop.onPacket(client, publish("sensors/a"), RecordingListener.ListenerStage.INBOUND);
        Thread.sleep(1500);
        loop.onPacket(client, publish("sensors/b"), RecordingListener.ListenerStage.INBOUND);
        loop.onPacket(client, publish("sensors/c"), RecordingListener.ListenerStage.INBOUND);
        loop.stop().get(5, TimeUnit.SECONDS);

        assertTrue(recording.isStopped());
        assertFalse(recording.isAborted());
        assertEquals(1, registry.getStoppedRecordings().size());
        final String trace = traceFile("rec2");
        assertTrue(trace.contains("sensors/a"), trace);
        assertFalse(trace.contains("sensors/c"), trace);
    }

    @Test
    void zipOfStoppedRecordingHoldsItsFiles() throws Exception {
        final TraceRecording recording = record("rec3", LocalDateTime.now().plusHours(1));
        recording.onPacket(client, publish("sensors/x"), RecordingListener.ListenerStage.INBOUND);
        recording.stop();

        final DownloadService downloads = new DownloadService(new ChunkStore(dataDir, "node1", 1000), "node1",
                new File(dataDir, "downloads").getPath() + File.separator, 0, new EventBus(),
                MoreExecutors.newDirectExecutorService());
        final String zipPath = downloads.zip("rec3", "d1").get(10, TimeUnit.SECONDS);

        final List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertEquals(List.of("node1/rec3.trace"), names);
    }
}
