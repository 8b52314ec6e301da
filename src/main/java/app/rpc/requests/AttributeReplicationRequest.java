/*
 * Handles the outcome of sending one batch of read results for attribute replication, completing
 * the inherited result future with a ReplicationStatus. DENIED and NOT RESPONSIBLE count as
 * protocol violations and fail the future. BUSY either defers loading the next client message
 * batch or ends with STOP. Timeouts and errors retry on the inherited scheduler. The service and
 * scope handler are held only to build that deferred load.
 */
package app.rpc.requests;

import annotations.NotNull;
import annotations.Nullable;

import exceptions.ProtocolException;
import app.holder.ReadResult;
import app.kind.RetainedMessageService;
import app.response.AsyncRequest;
import app.response.ReplicationStatus;

import com.google.common.util.concurrent.SettableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import common.AttributeScope;

public class AttributeReplicationRequest extends AsyncRequest<ReplicationStatus, ReadResult> {
  private static final Logger log = LoggerFactory.getLogger(AttributeReplicationRequest.class);
  @NotNull
  private final RetainedMessageService service;
  @NotNull
  private final AttributeScope handler;

  /**
   * Package-private, so instances are built inside this package, as ReplicationCallback does for
   * each batch.
   */
  AttributeReplicationRequest(@NotNull RetainedMessageService service, @NotNull AttributeScope handler) {
    this.service = service;
    this.handler = handler;
  }

  @Override
  public void onResponse(@Nullable ReplicationStatus status) {
    this.resultFuture.set(status);
  }

  @Override
  public void onDenied() {
    this.resultFuture.setException(new ProtocolException("Unexpected response 'DENIED' for attribute replication batched request."));
  }

  @Override
  public void onNotResponsible() {
    this.resultFuture.setException(new ProtocolException("Unexpected response 'NOT RESPONSIBLE' for attribute replication batched request."));
  }

  @Override
  public void onBusy() {
    // Continue with the next batch while the key is still active, otherwise stop
    if (this.clusterState.isAvailable(this.targetNodeId)) {
      final Runnable replicationTask = new ReplicationTask(this.resultFuture, this.handler, this.service, this.targetNodeId);

      super.scheduleOn(replicationTask, this.scheduler);
    } else {
      // When the target node is unavailable, the future completes normally with STOP rather than
      // failing. ReplicationCallback reads this as a signal to end replication without an error.
      this.resultFuture.set(ReplicationStatus.STOP);
    }
  }

  @Override
  public void onTimeout() {
    log.trace("Attribute replication batched request timed out.");
    super.retryOn(ReplicationStatus.class, this.scheduler);
  }

  @Override
  public void onError() {
    super.retryOn(ReplicationStatus.class, this.scheduler);
  }

  /**
   * Deferred work for BUSY: it loads client messages for its stored key and scope handler and
   * chains the resulting future into the request's future.
   */
  private static class ReplicationTask implements Runnable {
    @NotNull
    private final SettableFuture<ReplicationStatus> future;
    @NotNull
    private final AttributeScope handler;
    @NotNull
    private final RetainedMessageService service;
    @NotNull
    private final String compoundKey;

    private ReplicationTask(@NotNull SettableFuture<ReplicationStatus> future,
                            @NotNull AttributeScope handler, @NotNull RetainedMessageService service,
                            @NotNull String key) {
      this.future = future;
      this.handler = handler;
      this.service = service;
      this.compoundKey = key;
    }

    @Override
    public void run() {
      this.future.setFuture(this.service.loadClientMessages(this.compoundKey, this.handler));
    }
  }
}
