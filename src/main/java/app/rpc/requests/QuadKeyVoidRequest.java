/*
 * Completes a replicated attribute store that yields no value. Replies set the inherited Void
 * future, and DENIED and NOT RESPONSIBLE chain putAttributeVersion on the store client. BUSY makes
 * that call from a scheduled task, and timeouts or errors retry the RPC.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.AttributeReplicateStoreRequest;
import app.keyindex.AttributeStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

public class QuadKeyVoidRequest extends AsyncRequest<Void, AttributeReplicateStoreRequest> {
  private final AttributeStore client;

  public QuadKeyVoidRequest(AttributeStore client) {
    this.client = client;
  }

  @Override
  public void onResponse(@Nullable Void response) {
    resultFuture.set(response);
  }

  @Override
  public void onDenied() {
    // The fallback forwards the compound key, value, timestamp and vector clock unchanged, so the
    // stored version carries the same ordering data the replicated request had.
    resultFuture.setFuture(this.client.putAttributeVersion(this.request.getCompoundKey(), this.request.getValue(), this.request.getTimestamp(), this.request.getVectorClock()));
  }

  @Override
  public void onNotResponsible() {
    resultFuture.setFuture(this.client.putAttributeVersion(this.request.getCompoundKey(), this.request.getValue(), this.request.getTimestamp(), this.request.getVectorClock()));
  }

  @Override
  public void onBusy() {
    final Runnable task = new QuadKeyVoidTask(this.resultFuture, this.request, this.client);
    super.schedule(task);
  }

  @Override
  public void onTimeout() {
    super.retry(Void.class);
  }

  @Override
  public void onError() {
    super.retry(Void.class);
  }

  /**
   * Deferred BUSY path that makes the same four-argument call as the fallback, so any change to
   * the fallback call has to be made here as well.
   */
  private static class QuadKeyVoidTask implements Runnable {
    private final SettableFuture<Void> future;
    private final AttributeReplicateStoreRequest request;
    private final AttributeStore client;

    QuadKeyVoidTask(SettableFuture<Void> future, AttributeReplicateStoreRequest request, AttributeStore client) {
      this.future = future;
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      this.future.setFuture(this.client.putAttributeVersion(this.request.getCompoundKey(), this.request.getValue(), this.request.getTimestamp(), this.request.getVectorClock()));
    }
  }
}
