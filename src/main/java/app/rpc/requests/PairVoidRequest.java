/*
 * Completes a key-value attribute write that yields no value. A reply sets the inherited Void
 * future, and DENIED and NOT RESPONSIBLE chain writeAttributeLocal on the store client with the
 * request's compound key and value. BUSY does the same write from a scheduled task, and timeouts
 * and errors retry the RPC.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.AttributeStoreRequest;
import app.keyindex.AttributeStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

public class PairVoidRequest extends AsyncRequest<Void, AttributeStoreRequest> {
  private final AttributeStore client;

  public PairVoidRequest(AttributeStore client) {
    this.client = client;
  }

  @Override
  public void onResponse(@Nullable Void response) {
    // A Void response can only be null, so setting it just marks the write as done.
    resultFuture.set(response);
  }

  @Override
  public void onDenied() {
    resultFuture.setFuture(this.client.writeAttributeLocal(this.request.getCompoundKey(), this.request.getValue()));
  }

  @Override
  public void onNotResponsible() {
    resultFuture.setFuture(this.client.writeAttributeLocal(this.request.getCompoundKey(), this.request.getValue()));
  }

  @Override
  public void onBusy() {
    // The task captures the future, request and client so the write can run later without holding
    // this instance.
    final Runnable task = new PairVoidTask(this.resultFuture, this.request, this.client);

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

  private static class PairVoidTask implements Runnable {
    private final SettableFuture<Void> future;
    private final AttributeStoreRequest request;
    private final AttributeStore client;

    PairVoidTask(SettableFuture<Void> future, AttributeStoreRequest request, AttributeStore client) {
      this.future = future;
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      this.future.setFuture(this.client.writeAttributeLocal(this.request.getCompoundKey(), this.request.getValue()));
    }
  }

}
