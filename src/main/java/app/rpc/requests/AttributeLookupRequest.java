/*
 * Turns each server outcome for a single ValueSet lookup into a completion of the inherited result
 * future. The only state is the store client, and every path ends by setting the future, chaining
 * another future into it, or handing off to the base class.
 */
package app.rpc.requests;

import annotations.Nullable;

import app.holder.AttributeRetrieveAttributeRequest;
import app.keyindex.AttributeStore;
import app.keyindex.ValueSet;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Fetches the ValueSet for a key. DENIED and NOT RESPONSIBLE fall back to readValuesForKey on
 * the store client instead of failing the request.
 */
public class AttributeLookupRequest extends AsyncRequest<ValueSet, AttributeRetrieveAttributeRequest> {
    private final AttributeStore client;

    public AttributeLookupRequest(AttributeStore client) {
        this.client = client;
    }

    @Override
    public void onResponse(@Nullable ValueSet response) {
        // A null response is passed through as is, so callers must accept a null ValueSet as a
        // result.
        resultFuture.set(response);
    }

    @Override
    public void onDenied() {
        resultFuture.setFuture(this.client.readValuesForKey(this.request.getKey()));
    }

    @Override
    public void onNotResponsible() {
        resultFuture.setFuture(this.client.readValuesForKey(this.request.getKey()));
    }

    @Override
    public void onBusy() {
        // BUSY does not resend the RPC; the deferred task makes the same readValuesForKey call as
        // the DENIED path, once the base class runs it.
        final Runnable task = new AttributeLookupTask(this.resultFuture, this.request, this.client);

        super.schedule(task);
    }

    @Override
    public void onTimeout() {
        // Timeouts and errors resend the RPC itself, passing the result type the base class needs.
        super.retry(ValueSet.class);
    }

    @Override
    public void onError() {
        super.retry(ValueSet.class);
    }

    private static class AttributeLookupTask implements Runnable {
        private final SettableFuture<ValueSet> future;
        private final AttributeRetrieveAttributeRequest request;
        private final AttributeStore client;

        AttributeLookupTask(SettableFuture<ValueSet> future, AttributeRetrieveAttributeRequest request, AttributeStore client) {
            this.future = future;
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            this.future.setFuture(this.client.readValuesForKey(this.request.getKey()));
        }
    }

}
