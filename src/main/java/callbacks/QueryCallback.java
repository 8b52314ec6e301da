package callbacks;

import annotations.Nullable;

import app.response.AsyncRequest;

import flowcontrol.AsyncMessageFlow;
import flowcontrol.PacketIdSet;

import message.flow.FlowFetchRequest;

/**
 * Fetches a topic's packet ids from the owning node. NOT RESPONSIBLE fetches again through the
 * message flow, which resolves the owner anew; BUSY retries after a delay; timeouts and errors
 * retry at once.
 */
public class QueryCallback extends AsyncRequest<PacketIdSet, FlowFetchRequest> {

    private final AsyncMessageFlow flow;

    public QueryCallback(final AsyncMessageFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onResponse(@Nullable final PacketIdSet response) {
        resultFuture.set(response);
    }

    @Override
    public void onNotResponsible() {
        resultFuture.setFuture(flow.fetchPacketIdsAsync(request.getTopic()));
    }

    @Override
    public void onBusy() {
        retryLater(PacketIdSet.class);
    }

    @Override
    public void onTimeout() {
        retry(PacketIdSet.class);
    }

    @Override
    public void onError() {
        retry(PacketIdSet.class);
    }
}
