/*
 * Sends one batch of ClientSessionReplicationRequest, wrapped in a ClientSessionPutAllRequest, to
 * the node keyed by stateKey, and passes the reply through SessionResultHandler. On the last batch
 * the shared result future follows that send. Otherwise, once the send succeeds,
 * RetainedMessageService.loadBatch is asked for the next batch with the same result and buffer,
 * unless the reply is STOP. Any failure, of the incoming future or of a send, completes the result
 * exceptionally.
 */
package app.kind;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import app.row.BatchedReadCursor;

import channel.Channel2;

import common.AttributeScope;

import futures.FutureUtils;

import app.response.ReplicationStatus;

import topichandling.SessionResultHandler;

import app.ext.ClientSessionPutAllRequest;
import app.ext.ClientSessionReplicationRequest;

public class SyncResultCallback
        implements FutureCallback
{
    private final String stateKey;

    private final AttributeScope contextProvider;

    private final SettableFuture<Void> result;

    private final Channel2 membership;

    private final RetainedMessageService callbackHandler;

    private final ListeningExecutorService executor;

    public SyncResultCallback(
            final String stateKey,
            final AttributeScope contextProvider,
            final SettableFuture<Void> result,
            final Channel2 membership,
            final RetainedMessageService callbackHandler,
            final ListeningExecutorService executor)
    {
        this.stateKey = stateKey;
        this.contextProvider = contextProvider;
        this.result = result;
        this.membership = membership;
        this.callbackHandler = callbackHandler;
        this.executor = executor;
    }

    public void handleResult(final ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>> buffer)
    {
        // A null buffer throws NullPointerException here, so neither the result nor any send is
        // touched.
        Preconditions.checkNotNull(buffer, "result must not be null");

        final BatchedReadCursor cursor = buffer.getQueue();
        final ImmutableSet<ClientSessionReplicationRequest> set = buffer.getValue();
        final ClientSessionPutAllRequest req = new ClientSessionPutAllRequest(set);
        // The send starts before the cursor is checked, so the last batch is sent as well.
        final ListenableFuture<ReplicationStatus> future = membership.send(req, stateKey,
                ReplicationStatus.class, executor)
                .execute(new SessionResultHandler(callbackHandler, contextProvider));

        // On the last batch the result follows the send's future converted to Void, so that send's
        // success or failure becomes the result.
        if (cursor.getState() == BatchedReadCursor.CursorState.END) {
            result.setFuture(FutureUtils.asVoid(future));
        }
        else {
            Futures.addCallback(future, new FutureCallback<ReplicationStatus>()
            {
                public void handleStatus(@annotations.Nullable final ReplicationStatus status)
                {
                    // STOP ends the sequence with success even though the cursor has not reached
                    // END.
                    if (status != null && status.equals(ReplicationStatus.STOP)) {
                        result.set(null);
                    }
                    else {
                        // Passes the same result future on, so each later batch completes this one
                        // future. For example, with three batches the first two each trigger
                        // loadBatch and the third, reaching END, completes the result.
                        callbackHandler.loadBatch(stateKey, contextProvider,
                                result, buffer);
                    }
                }

                @Override
                public void onFailure(final Throwable t)
                {
                    result.setException(t);
                }

                @Override
                public void onSuccess(@annotations.Nullable final ReplicationStatus status)
                {
                    handleStatus(status);
                }
            }, executor);
        }
    }

    @Override
    public void onFailure(final Throwable t)
    {
        result.setException(t);
    }

    @Override
    public void onSuccess(final Object result)
    {
        // Implements the raw FutureCallback, so the incoming Object is cast to ResultBuffer
        // without a check of its element type.
        handleResult((ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>>) result);
    }
}
