/*
 * Completes a request carrying an AttributeDeleteRequest with a byte array result. A reply sets
 * the inherited future directly, and DENIED and NOT RESPONSIBLE chain readAttributeRemote on the
 * store client for the request's compound key. BUSY defers that same call to a scheduled task, and
 * timeouts or errors retry the RPC.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.AttributeDeleteRequest;
import app.keyindex.AttributeStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

public class ByteArrayRequest extends AsyncRequest<byte[], AttributeDeleteRequest> {
  private final AttributeStore client;

  public ByteArrayRequest(AttributeStore client) {
    this.client = client;
  }

  @Override
  public void onResponse(@Nullable byte[] response) {
    resultFuture.set(response);
  }

  @Override
  public void onDenied() {
    // setFuture ties this request's future to the client call, so that call's value or failure
    // becomes this request's outcome.
    resultFuture.setFuture(this.client.readAttributeRemote(this.request.getCompoundKey()));
  }

  @Override
  public void onNotResponsible() {
    resultFuture.setFuture(this.client.readAttributeRemote(this.request.getCompoundKey()));
  }

  @Override
  public void onBusy() {
    final Runnable task = new AttributeMemberTask(this.resultFuture, this.request, this.client);

    super.schedule(task);
  }

  @Override
  public void onTimeout() {
    super.retry(byte[].class);
  }

  @Override
  public void onError() {
    super.retry(byte[].class);
  }

  /**
   * Holds what the deferred call needs, since the call runs after this callback has returned.
   */
  private static class AttributeMemberTask implements Runnable {
    private final SettableFuture<byte[]> future;
    private final AttributeDeleteRequest request;
    private final AttributeStore client;

    AttributeMemberTask(SettableFuture<byte[]> future, AttributeDeleteRequest request, AttributeStore client) {
      this.future = future;
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      this.future.setFuture(this.client.readAttributeRemote(this.request.getCompoundKey()));
    }
  }

}
