package tracing;

import app.dispatch.HandlerMap;
import app.tracing.TraceChunkRequest;
import app.tracing.TraceCleanUpChunkRequest;
import app.tracing.TraceFileListRequest;
import app.tracing.TraceRecordingBatchRequest;
import app.tracing.TraceRecordingRequest;

import javax.inject.Inject;

/**
 * Hands the trace requests that other nodes send to this node's five trace handlers, through the
 * router of incoming cluster requests.
 */
public class TraceHandlerRegistration {

    @Inject
    TraceHandlerRegistration(final HandlerMap handlers,
                             final TraceRecordingBatchHandler recordingBatch,
                             final TraceRecordingRequestHandler recording,
                             final TraceFileListHandler fileList,
                             final TraceChunkHandler chunk,
                             final TraceCleanUpChunkHandler cleanUpChunk) {
        handlers.register(TraceRecordingBatchRequest.class, recordingBatch);
        handlers.register(TraceRecordingRequest.class, recording);
        handlers.register(TraceFileListRequest.class, fileList);
        handlers.register(TraceChunkRequest.class, chunk);
        handlers.register(TraceCleanUpChunkRequest.class, cleanUpChunk);
    }
}
