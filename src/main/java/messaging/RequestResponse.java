package messaging;

import channel.KryoCodec;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import org.jgroups.blocks.Response;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The answer side of one cluster request: wraps the JGroups {@link Response}. A request is answered
 * once; later calls are ignored. Handlers name the calls in several ways, all of which end in
 * {@link #sendStatusWithResult(MessageStatus, Object)}.
 */
public class RequestResponse {

    private final Response response;
    private final AtomicBoolean sent = new AtomicBoolean();

    public RequestResponse(final Response response) {
        this.response = response;
    }

    public void sendStatusWithResult(final MessageStatus status, final Object result) {
        if (sent.compareAndSet(false, true)) {
            response.send(KryoCodec.encodeReply(status, result), false);
        }
    }

    public boolean isSent() {
        return sent.get();
    }

    public void sendStatus(final MessageStatus status) {
        sendStatusWithResult(status, null);
    }

    public void reply(final MessageStatus status, final Object result) {
        sendStatusWithResult(status, result);
    }

    public void sendResult(final Object result) {
        send(result);
    }

    public void sendResponse(final Object result) {
        send(result);
    }

    public void complete(final Object result) {
        send(result);
    }

    /**
     * A status is sent as the status, a future as its result once it is done (FAILED if it fails),
     * anything else as an OK result.
     */
    public void send(final Object result) {
        if (result instanceof MessageStatus) {
            sendStatus((MessageStatus) result);
        } else if (result instanceof ListenableFuture) {
            Futures.addCallback((ListenableFuture<?>) result, new FutureCallback<Object>() {
                @Override
                public void onSuccess(final Object value) {
                    sendStatusWithResult(MessageStatus.OK, value);
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    sendStatus(MessageStatus.FAILED);
                }
            }, MoreExecutors.directExecutor());
        } else {
            sendStatusWithResult(MessageStatus.OK, result);
        }
    }

    public void send() {
        sendStatus(MessageStatus.OK);
    }

    public void complete() {
        send();
    }

    public void sendEmpty() {
        send();
    }

    public void sendEmptyResponse() {
        send();
    }

    public void sendSuccess() {
        send();
    }

    public void acknowledge() {
        send();
    }
}
