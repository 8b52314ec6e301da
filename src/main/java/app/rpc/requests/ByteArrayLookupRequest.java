/*
 * Completes a single-attribute read whose result is a raw byte array. A reply sets the inherited
 * future, and DENIED and NOT RESPONSIBLE chain readAttribute on the store client for the request's
 * compound key. BUSY runs that same read later as a scheduled task, and timeouts and errors retry
 * the RPC.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.AttributeRetrieveRequest;
import app.keyindex.AttributeStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

public class ByteArrayLookupRequest extends AsyncRequest<byte[], AttributeRetrieveRequest> {
    private final AttributeStore client;

    public ByteArrayLookupRequest(AttributeStore client) {
        this.client = client;
    }

    @Override
    public void onResponse(@Nullable byte[] response) {
        // A null array is passed through unchanged, so callers see null rather than an empty
        // array.
        resultFuture.set(response);
    }

    @Override
    public void onDenied() {
        resultFuture.setFuture(this.client.readAttribute(this.request.getCompoundKey()));
    }

    @Override
    public void onNotResponsible() {
        resultFuture.setFuture(this.client.readAttribute(this.request.getCompoundKey()));
    }

    @Override
    public void onBusy() {
        final Runnable task = new ByteArrayLookupTask(this.resultFuture, this.request, this.client);

        super.schedule(task);
    }

    @Override
    public void onTimeout() {
        // byte[].class is the class literal for the array type, handed to the base retry as the
        // result type.
        super.retry(byte[].class);
    }

    @Override
    public void onError() {
        super.retry(byte[].class);
    }

    private static class ByteArrayLookupTask implements Runnable {
        private final SettableFuture<byte[]> future;
        private final AttributeRetrieveRequest request;
        private final AttributeStore client;

        ByteArrayLookupTask(SettableFuture<byte[]> future, AttributeRetrieveRequest request, AttributeStore client) {
            this.future = future;
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            this.future.setFuture(this.client.readAttribute(this.request.getCompoundKey()));
        }
    }
}
