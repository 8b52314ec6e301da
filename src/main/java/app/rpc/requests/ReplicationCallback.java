/*
 * Drives replication of a key's stored messages one batch at a time. When a batch read succeeds,
 * handleResult sends its entries over the channel as an AttributeReplicationRequest. It then
 * either finishes the shared outer future or asks the service to load the next batch, passing
 * along the same future and the bucket cursors. An empty batch or a STOP status completes the
 * future with null, and any failure fails it.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.ReadResult;
import app.kind.BucketedCache;
import app.kind.RetainedMessageService;
import app.response.ReplicationStatus;
import app.response.ResponseStatuses;
import app.row.BatchedReadCursor;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;

import channel.Channel2;

import common.AttributeScope;

public class ReplicationCallback implements FutureCallback {
  private final String key;
  private final AttributeScope handler;
  private final SettableFuture<ReplicationStatus> future;
  private final Channel2 client;
  private final RetainedMessageService service;
  private final ListeningExecutorService executor;

  public ReplicationCallback(String key, AttributeScope handler, SettableFuture<ReplicationStatus> future,
                             Channel2 client, RetainedMessageService service,
                             ListeningExecutorService executor) {
    this.key = key;
    this.handler = handler;
    this.future = future;
    this.client = client;
    this.service = service;
    this.executor = executor;
  }

  public void handleResult(BucketedCache<ReadResult> result) {
    Preconditions.checkNotNull(result, "result must not be null");

    final Map<Integer, BatchedReadCursor> buckets = result.getBuckets();
    final ReadResult readResult = result.getValue();

    if (readResult.getEntries().isEmpty()) {
      this.future.set(null);
      return;
    }

    final ListenableFuture<ReplicationStatus> resultFuture =
        this.client.send(readResult, this.key, ReplicationStatus.class, this.executor)
            .execute(new AttributeReplicationRequest(this.service, this.handler));

    // When every bucket cursor is at END, this batch is the last and its status becomes the outer
    // result; buckets {0: END, 1: not END} instead take the else branch and continue.
    if (ResponseStatuses.allEnded(buckets)) {
      this.future.setFuture(resultFuture);
    } else {
      Futures.addCallback(resultFuture, new FutureCallback<ReplicationStatus>() {
        @Override
        public void onSuccess(@Nullable ReplicationStatus status) {
          if ((status != null) && (status.equals(ReplicationStatus.STOP))) {
            ReplicationCallback.this.future.set(null);
          } else {
            // Any status other than STOP, including null, keeps going. The same outer future is
            // passed on, so it stays open until a later batch ends, a STOP arrives, or something
            // fails.
            ReplicationCallback.this.service.loadClientBatch(ReplicationCallback.this.key, ReplicationCallback.this.handler, ReplicationCallback.this.future, result);
          }
        }

        @Override
        public void onFailure(Throwable t) {
          ReplicationCallback.this.future.setException(t);
        }
      }, this.executor);
    }
  }

  @Override
  public void onSuccess(Object result) {
    // Expects a BucketedCache of ReadResult; because FutureCallback is used as a raw type, the
    // compiler does not check this.
    handleResult((BucketedCache<ReadResult>) result);
  }

  @Override
  public void onFailure(Throwable t) {
    this.future.setException(t);
  }
}
