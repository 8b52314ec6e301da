/*
 * Lists the files in the request's directory that match its filter, using the ChunkStore, and
 * sends the list as the result. Exceptions are logged at warn level and answered with FAILED. Null
 * arguments are thrown by the checks before the try block.
 */
package tracing;

import annotations.NotNull;
import app.chunks.ChunkStore;
import app.dispatch.RequestHandler;
import messaging.MessageStatus;
import messaging.RequestResponse;
import app.tracing.TraceFileListRequest;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceFileListHandler implements RequestHandler<TraceFileListRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(TraceFileListHandler.class);

    private final ChunkStore recorder;

    @Inject
    public TraceFileListHandler(final ChunkStore recorder) {
        this.recorder = recorder;
    }

    @Override
    public void handle(@NotNull final TraceFileListRequest request, @NotNull final RequestResponse responseChannel, @NotNull final String clusterNodeId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseChannel, "Response must not be null");
        Preconditions.checkNotNull(clusterNodeId, "Sender must not be null");
        try {
            // A fresh AtomicBoolean starting at false is made for each call. Nothing outside this
            // call holds it, so no other code can change it during the listing.
            responseChannel.sendResult(recorder.listFiles(request.getDirectory(),
                    request.getFilter(), new AtomicBoolean(false)));
        } catch (final Exception e) {
            LOG.warn("Exception in trace recording file list request handling", e);
            responseChannel.sendStatus(MessageStatus.FAILED);
        }
    }
}
