/*
 * Completes a replicated attribute delete that yields no value. Replies set the inherited Void
 * future, and DENIED and NOT RESPONSIBLE chain deleteAttributeVersion on the store client. BUSY
 * runs that call from a scheduled task, and timeouts or errors retry the RPC.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.AttributeReplicateDeleteRequest;
import app.keyindex.AttributeStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

public class TripleKeyVoidRequest extends AsyncRequest<Void, AttributeReplicateDeleteRequest> {
  private final AttributeStore client;

  public TripleKeyVoidRequest(AttributeStore client) {
    this.client = client;
  }

  @Override
  public void onResponse(@Nullable Void response) {
    resultFuture.set(response);
  }

  @Override
  public void onDenied() {
    // The compound key, timestamp and vector clock are passed as received; unlike the store path,
    // no value is sent, only the key and its version data.
    resultFuture.setFuture(this.client.deleteAttributeVersion(this.request.getCompoundKey(), this.request.getTimestamp(), this.request.getVectorClock()));
  }

  @Override
  public void onNotResponsible() {
    resultFuture.setFuture(this.client.deleteAttributeVersion(this.request.getCompoundKey(), this.request.getTimestamp(), this.request.getVectorClock()));
  }

  @Override
  public void onBusy() {
    // Built fresh for each BUSY reply from the request's fields, so the deferred delete uses the
    // same arguments as the fallback.
    final Runnable task = new TripleKeyVoidTask(this.resultFuture, this.request, this.client);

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

  private static class TripleKeyVoidTask implements Runnable {
    private final SettableFuture<Void> future;
    private final AttributeReplicateDeleteRequest request;
    private final AttributeStore client;

    TripleKeyVoidTask(SettableFuture<Void> future, AttributeReplicateDeleteRequest request, AttributeStore client) {
      this.future = future;
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      this.future.setFuture(this.client.deleteAttributeVersion(this.request.getCompoundKey(), this.request.getTimestamp(), this.request.getVectorClock()));
    }
  }
}
