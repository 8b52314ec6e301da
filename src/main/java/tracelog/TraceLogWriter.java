/*
 * Formats each recorded packet into one info line on the given trace logger and tags that line
 * with the client's name under the MDC key clientId. write sets the key, logs the stage and the
 * text that describe builds, then removes the key again. describe picks its wording by packet type
 * and adds topics for publishes, subscribes and unsubscribes. It adds a publish payload only when
 * the payload setting, read once at construction, is on.
 */
package tracelog;

import annotations.NotNull;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import options.MutableOption;
import org.slf4j.Logger;
import org.slf4j.MDC;
import packets.Packet;
import publish.PublishMessage;
import subscribe.Subscribe;
import subscription.Subscription;
import tracing.RecordingListener;
import unsubscribe.Unsubscribe;

import java.nio.charset.StandardCharsets;

/**
 * Writes one line per recorded packet to the trace file of a recording: the stage, the packet type
 * and, for PUBLISH, SUBSCRIBE and UNSUBSCRIBE, the topics. Payloads are written only when
 * {@code trace-recording.log.payloads} is set.
 */
public class TraceLogWriter {

    private final Logger traceLogger;
    private final boolean logPayloads;

    public TraceLogWriter(@NotNull final Logger traceLogger, @NotNull final ConfigReader serverConfig) {
        this.traceLogger = traceLogger;
        // The setting is read once into a final field, so a later change to the configuration does
        // not affect a writer that already exists.
        this.logPayloads = serverConfig.getBoolean(ConfigDefaults.TRACE_RECORDING_LOG_PAYLOADS);
    }

    public void write(@NotNull final MutableOption client,
                      @NotNull final Packet packet,
                      @NotNull final RecordingListener.ListenerStage context) {
        // MDC values are held per thread, so the finally block removes the key even when logging
        // throws; otherwise the client name would stay attached to later lines logged on the same
        // thread.
        MDC.put("clientId", client.getName());
        try {
            traceLogger.info("{} {}", context, describe(packet));
        } finally {
            MDC.remove("clientId");
        }
    }

    private String describe(final Packet packet) {
        if (packet instanceof PublishMessage) {
            final PublishMessage publish = (PublishMessage) packet;
            // For example, an outgoing publish to a/b logs as OUTBOUND PUBLISH topic: 'a/b',
            // because the stage prints as its enum constant name.
            final StringBuilder line = new StringBuilder("PUBLISH topic: '").append(publish.getTopic()).append("'");
            if (logPayloads && publish.getPayload() != null) {
                // The payload bytes are decoded as UTF-8, so bytes that are not valid UTF-8 appear
                // as replacement characters in the line.
                line.append(", payload: '").append(new String(publish.getPayload(), StandardCharsets.UTF_8)).append("'");
            }
            return line.toString();
        } else if (packet instanceof Subscribe) {
            final StringBuilder line = new StringBuilder("SUBSCRIBE topic filters:");
            for (final Subscription subscription : ((Subscribe) packet).getSubscriptions()) {
                line.append(" '").append(subscription.getTopic()).append("'");
            }
            return line.toString();
        } else if (packet instanceof Unsubscribe) {
            final StringBuilder line = new StringBuilder("UNSUBSCRIBE topic filters:");
            for (final String topicFilter : ((Unsubscribe) packet).getTopicFilters()) {
                line.append(" '").append(topicFilter).append("'");
            }
            return line.toString();
        }
        // Any other packet type is described by its class's simple name alone, with no topics or
        // payload.
        return packet.getClass().getSimpleName();
    }
}
