package app.tracing.recording;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.codahale.metrics.MetricRegistry;
import com.esotericsoftware.kryo.DefaultSerializer;

import app.config.ConfigReader;
import directories.BackupDirectories;
import options.MutableOption;
import packets.Packet;
import traceconfig.ClientConfig;
import tracelog.TraceLogWriter;
import tracing.RecordingListener;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Default {@link TraceRecording} implementation writing to files using logback.
 * <p>
 * Each recording has its own {@link LoggerContext}, represents one rolling trace log file and has its own
 * {@link org.slf4j.Logger}
 */
@DefaultSerializer(RecordingSerializer.class)
public class FileTraceRecording implements TraceRecording {

    private static final Logger LOG = LoggerFactory.getLogger(FileTraceRecording.class);

    public static final String RECORDINGS_DIR = "recordings"; // this is the actual sub-folder for recordings
    public static final String TRACE_FILE_EXTENSION = ".trace";
    private final TraceLogWriter traceWriter;
    private final BackupDirectories dataDirProvider;
    private final ClientConfig clientConfig;
    private final ConfigReader serverConfig;
    private final RecordingFilter matcher;

    /**
     * Has this recording been aborted
     */
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    /**
     * Has this recording been stopped
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Not final because createTraceLogger assigns it during construction. stop() and abort() shut
     * it down.
     */
    private LoggerContext loggerContext;
    private final ch.qos.logback.classic.Logger traceLogger;

    /**
     * Constructor taking all parameters and initializing
     * a trace recording logger
     *
     * @param dataDirProvider to get the data directory to write trace logs to
     * @param clientConfig    tracing config to create logger for
     * @param serverConfig    to get config values like max log file size to configure the log file with
     * @param metricRegistry  for trace metrics
     */
    public FileTraceRecording(final BackupDirectories dataDirProvider,
                              final ClientConfig clientConfig,
                              final ConfigReader serverConfig,
                              final MetricRegistry metricRegistry) {
        this(dataDirProvider, clientConfig, false, false, serverConfig, metricRegistry);
    }


    /**
     * Constructor taking all parameters and initializing
     * a trace recording logger
     *
     * @param dataDirProvider to get the data directory to write trace logs to
     * @param clientConfig    tracing config to create logger for
     * @param aborted         indicating if the recording for this client has been aborted
     * @param stopped         indicating if the recording for this client has been stopped
     * @param serverConfig    to get config values like max log file size to configure the log file with
     * @param metricRegistry  for trace metrics
     */
    public FileTraceRecording(final BackupDirectories dataDirProvider,
                              final ClientConfig clientConfig,
                              final boolean aborted,
                              final boolean stopped,
                              final ConfigReader serverConfig,
                              final MetricRegistry metricRegistry) {

        // These fields must be set before createTraceLogger runs, because it reads the client id,
        // data directory and file size from them.
        this.dataDirProvider = dataDirProvider;
        this.clientConfig = clientConfig;
        this.serverConfig = serverConfig;
        this.matcher = new RecordingFilter(clientConfig, metricRegistry);

        // create custom logger
        traceLogger = createTraceLogger(); // logger can already start logging
        // prime aborted / stopped
        this.aborted.set(aborted);
        this.stopped.set(stopped);
        if (aborted || stopped) {
            loggerContext.stop();
        }
        // The writer gets the fully started logger, so writes through it go straight to the trace
        // file.
        this.traceWriter = new TraceLogWriter(traceLogger, serverConfig);
    }

    /**
     * Initializes a new {@link org.slf4j.Logger} for this {@link TraceRecording} instance.
     *
     * @return the trace logger
     */
    private ch.qos.logback.classic.Logger createTraceLogger() {

        final String clientId = clientConfig.getName();
        final File dataDir = dataDirProvider.getDataDir();
        final File traceFolder = new File(dataDir, RECORDINGS_DIR);
        final Path traceFolderPath = traceFolder.toPath().toAbsolutePath().normalize();
        // The client id becomes a path inside the recordings folder. Example: with data dir /data,
        // id "c1" gives /data/recordings/c1.trace. Ids like "../x" or "." resolve outside or onto
        // the folder and are rejected.
        final Path traceLogPath = traceFolderPath.resolve(clientId).normalize();
        if (!traceLogPath.startsWith(traceFolderPath) || traceLogPath.equals(traceFolderPath)) {
            throw new IllegalArgumentException("Client id '" + clientId + "' cannot be used as a trace recording file name");
        }
        final String traceLogFilePath = traceLogPath.toString();

        // create context and slave loggers
        loggerContext = new LoggerContext();
        // The context reads the writer's MDC (the client id) through the node's MDC adapter.
        loggerContext.setMDCAdapter(MDC.getMDCAdapter());

        // A separate LoggerContext keeps this recording's file and settings apart from the
        // server's own logging, and lets stop() close only this file.
        loggerContext.start();

        // encoder
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // %X{clientId} reads the MDC key clientId and stays empty unless the writing thread has
        // set it.
        encoder.setPattern("%d - [%X{clientId}] - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();

        // rollover
        final SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(loggerContext);
        // The value is taken as bytes. Example: 10485760 rolls the file over at 10 MB.
        final long maxFileSize = serverConfig.getLong("trace-recording.file-size");
        triggeringPolicy.setMaxFileSize(new FileSize(maxFileSize));
        triggeringPolicy.start();

        // rolling file appender
        final RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setFile(traceLogFilePath + TRACE_FILE_EXTENSION);
        rfAppender.setTriggeringPolicy(triggeringPolicy);
        rfAppender.setEncoder(encoder);
        rfAppender.setContext(loggerContext);

        final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        // Keeps at most ten rolled files, c1.1.trace to c1.10.trace, beside the active c1.trace.
        // On rollover the file at index 10 is deleted.
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(10);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setFileNamePattern(traceLogFilePath + ".%i" + TRACE_FILE_EXTENSION);
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.start();

        rfAppender.setRollingPolicy(rollingPolicy);

        //Start the file appender after everything is available.
        rfAppender.start();

        // Named after the client id inside the private context, so loggers of different recordings
        // never collide.
        final ch.qos.logback.classic.Logger slaveLogger = loggerContext.getLogger(clientId);
        slaveLogger.addAppender(rfAppender);
        slaveLogger.setLevel(Level.DEBUG);
        // Non-additive with a single appender, so trace lines reach only this recording's file.
        // The DEBUG level lets debug and higher through.
        slaveLogger.setAdditive(false);
        return slaveLogger;
    }

    @Override
    public void onPacket(final MutableOption publish,
                         final Packet packet,
                         final RecordingListener.ListenerStage context) {
        // Stopped or aborted recordings drop packets before matching, so they add no time to the
        // filter timer.
        if (!aborted.get() && !stopped.get() && matcher.matches(publish.getName(), packet)) {
            //If the packet matches
            traceWriter.write(publish, packet, context);
        }
    }

    @Override
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    @Override
    public boolean isStopped() {
        return stopped.get();
    }

    @Override
    public boolean isAborted() {
        return aborted.get();
    }

    @Override
    public void abort() {
        // Abort also marks the recording stopped and writes a final marker line before the file is
        // closed. Repeated calls do nothing.
        if (!aborted.get()) {
            LOG.warn("Client Tracing {} was aborted", clientConfig.getName());
            aborted.set(true);
            stopped.set(true);
            traceLogger.error("----------- TRACING WAS ABORTED -----------");
            // Stopping the context closes the file appender, so nothing more is written after
            // this.
            loggerContext.stop();
        } // ignore, was already aborted.
    }

    @Override
    public void stop() {
        // Closes the file without the abort marker. An aborted recording is already stopped, so
        // this does nothing for it.
        if (!stopped.get()) {
            stopped.set(true);
            loggerContext.stop();
        }
    }
}
