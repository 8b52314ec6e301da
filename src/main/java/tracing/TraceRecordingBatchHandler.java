/*
 * Adds every recording in a batch request to the RecordingRegistry and then replies with success.
 * An exception thrown while adding is logged at error level and answered with FAILED. Null
 * arguments, and a failure while reading the batch, are thrown before the try block.
 */
package tracing;

import annotations.NotNull;
import app.dispatch.RequestHandler;
import messaging.MessageStatus;
import messaging.RequestResponse;
import tracing.RecordingRegistry;
import app.tracing.recording.TraceRecording;
import app.tracing.TraceRecordingBatchRequest;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceRecordingBatchHandler implements RequestHandler<TraceRecordingBatchRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingBatchHandler.class);

    private final RecordingRegistry recorder;

    @Inject
    public TraceRecordingBatchHandler(final RecordingRegistry recorder) {
        this.recorder = recorder;
    }

    @Override
    public void handle(@NotNull final TraceRecordingBatchRequest request, @NotNull final RequestResponse responseChannel, @NotNull final String clusterNodeId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseChannel, "Response must not be null");
        Preconditions.checkNotNull(clusterNodeId, "Sender must not be null");
        // Reading the batch comes before the try block, so an exception from getRecordings
        // propagates instead of producing FAILED.
        final ImmutableList<TraceRecording> batch = request.getRecordings();
        try {
            // Recordings are added in list order. If one fails, the earlier ones stay registered
            // and the reply is FAILED.
            for (final TraceRecording traceRecording : batch) {
                recorder.addRecording(traceRecording);
            }
            // Success is sent only once the whole batch has been added. An empty batch gets
            // success at once.
            responseChannel.sendSuccess();
        } catch (final Exception e) {
            LOG.error("Exception in recording request handling", e);
            responseChannel.sendStatus(MessageStatus.FAILED);
        }

    }
}
