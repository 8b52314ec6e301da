/*
 * Completes the inherited resultFuture of a trace-file listing request according to how the
 * response ends. A success passes the FileResponse straight through. Suspected, timeout and busy
 * outcomes log an error and complete the future with a placeholder response built by
 * setNoResponse. Denied and not-responsible outcomes throw ProtocolException instead, and this
 * class leaves the future unset for them. Callers waiting on the future therefore get a value for
 * every outcome except the two that throw.
 */
package tracing2;

import app.tracing.TraceFileListRequest;

import app.response.AsyncRequest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import exceptions.ProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import transfer_status.FileResponse;
import transfer_status.ResponseState;

public class TraceRecordingListFilesCallback extends AsyncRequest<FileResponse, TraceFileListRequest> {

    /**
     * The logger stays private even though it is marked for test visibility, and only the three
     * failure handlers that call setNoResponse write to it.
     */
    @VisibleForTesting
    private static final Logger log = LoggerFactory.getLogger(TraceRecordingListFilesCallback.class);

    @Override
    public void onSuccess(final FileResponse response) {
        resultFuture.set(response);
    }

    @Override
    public void onDenied() {
        throw new ProtocolException("Unexpected Response DENIED for TraceRecordingListFilesRequestCallback");
    }

    @Override
    public void onNotResponsible() {
        throw new ProtocolException("Unexpected Response NOT RESPONSIBLE for TraceRecordingListFilesRequestCallback");
    }

    @Override
    public void onSuspected() {
        log.error("TraceRecordingListFilesRequestCallback failed by suspected");
        setNoResponse();
    }

    @Override
    public void onTimeout() {
        log.error("TraceRecordingListFilesRequestCallback failed by timeout");
        setNoResponse();
    }

    @Override
    public void onBusy() {
        log.error("TraceRecordingListFilesRequestCallback failed by busy");
        setNoResponse();
    }

    /**
     * Ensures resultFuture still receives a value on these failures: an empty immutable file
     * map, this request's name, 0L and state NO_RESPONSE.
     */
    private void setNoResponse() {
        resultFuture.set(new FileResponse(ImmutableMap.copyOf(new HashMap<>()),
                name,
                0L,
                ResponseState.NO_RESPONSE));
    }
}
