package callbacks;

import annotations.Nullable;

import app.response.AsyncRequest;

import flowcontrol.AsyncMessageFlow;

import message.flow.IncomingMessageFlowPutRequest;

/**
 * Hands a topic's packet ids to the owning node. NOT RESPONSIBLE syncs the topic again through the
 * message flow, which resolves the owner anew; BUSY retries after a delay; timeouts and errors
 * retry at once.
 */
public class PutCallback extends AsyncRequest<Void, IncomingMessageFlowPutRequest> {

    private final AsyncMessageFlow flow;

    public PutCallback(final AsyncMessageFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onResponse(@Nullable final Void response) {
        resultFuture.set(response);
    }

    @Override
    public void onNotResponsible() {
        resultFuture.setFuture(flow.syncTopicAsync(request.getFlow().getTopic()));
    }

    @Override
    public void onBusy() {
        retryLater(Void.class);
    }

    @Override
    public void onTimeout() {
        retry(Void.class);
    }

    @Override
    public void onError() {
        retry(Void.class);
    }
}
