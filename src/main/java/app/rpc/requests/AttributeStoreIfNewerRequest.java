/*
 * Completes a conditional attribute write with the Payload the server returns. Unlike the lookup
 * requests, DENIED fails the future with a ProtocolException. NOT RESPONSIBLE and BUSY both fall
 * back to writeAttributeWithClock on the store client, at once or as a scheduled task, and
 * timeouts or errors retry the RPC.
 */
package app.rpc.requests;

import annotations.Nullable;

import exceptions.ProtocolException;
import app.keyindex.AttributeStore;
import app.keyindex.Payload;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

/**
 * The second type argument is the fully qualified holder request of the same simple name, which
 * supplies the key, value, version and ifNewer flag.
 */
public class AttributeStoreIfNewerRequest extends AsyncRequest<Payload, app.holder.AttributeStoreIfNewerRequest> {
  private final AttributeStore client;

  public AttributeStoreIfNewerRequest(AttributeStore client) {
    this.client = client;
  }

  @Override
  public void onResponse(@Nullable Payload response) {
    resultFuture.set(response);
  }

  @Override
  public void onDenied() {
    resultFuture.setException(new ProtocolException("Unexpected Response DENIED for AttributeStoreIfNewerRequest"));
  }

  @Override
  public void onNotResponsible() {
    // All four request fields, including the ifNewer flag, are forwarded unchanged, so the
    // fallback write is as conditional as the original request.
    resultFuture.setFuture(this.client.writeAttributeWithClock(this.request.getCompoundKey(), this.request.getValue(), this.request.getVersion(), this.request.isIfNewer()));
  }

  @Override
  public void onBusy() {
    final Runnable task = new AttributeStoreTask(this.resultFuture, this.request, this.client);

    super.schedule(task);
  }

  @Override
  public void onTimeout() {
    super.retry(Payload.class);
  }

  @Override
  public void onError() {
    super.retry(Payload.class);
  }

  private static class AttributeStoreTask implements Runnable {
    private final SettableFuture<Payload> future;
    private final app.holder.AttributeStoreIfNewerRequest request;
    private final AttributeStore client;

    AttributeStoreTask(SettableFuture<Payload> future, app.holder.AttributeStoreIfNewerRequest request, AttributeStore client) {
      this.future = future;
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      this.future.setFuture(this.client.writeAttributeWithClock(this.request.getCompoundKey(), this.request.getValue(), this.request.getVersion(), this.request.isIfNewer()));
    }
  }

}
