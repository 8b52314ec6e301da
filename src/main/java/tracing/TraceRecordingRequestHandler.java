/*
 * Applies a single trace recording request to the RecordingRegistry and then acknowledges it. The
 * request's removed flag decides which registry call is made. Exceptions are logged at error level
 * and answered with FAILED. Null arguments are thrown by the checks before the try block.
 */
package tracing;

import annotations.NotNull;
import app.dispatch.RequestHandler;
import messaging.MessageStatus;
import messaging.RequestResponse;
import tracing.RecordingRegistry;
import app.tracing.TraceRecordingRequest;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a single trace recording, unlike TraceRecordingBatchHandler. It calls handleRecording
 * rather than addRecording, or removeRecording for a recording removed on the sender.
 */
public class TraceRecordingRequestHandler implements RequestHandler<TraceRecordingRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingRequestHandler.class);

    private final RecordingRegistry recorder;

    @Inject
    public TraceRecordingRequestHandler(final RecordingRegistry recorder) {
        this.recorder = recorder;
    }

    @Override
    public void handle(@NotNull final TraceRecordingRequest request, @NotNull final RequestResponse responseChannel, @NotNull final String clusterNodeId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseChannel, "Response must not be null");
        Preconditions.checkNotNull(clusterNodeId, "Sender must not be null");
        try {
            // When the flag is true, the recording is removed and handleRecording is skipped.
            // Otherwise only handleRecording runs.
            if (request.isRemoved()) {
                recorder.removeRecording(request.getRecording());
            } else {
                recorder.handleRecording(request.getRecording());
            }
            // Success is sent only when the registry call returns without an exception.
            responseChannel.sendSuccess();
        } catch (final Exception e) {
            LOG.error("Exception in recording request handling", e);
            responseChannel.sendStatus(MessageStatus.FAILED);
        }
    }
}
