/*
 * Future callback that tells a publish listener that a message's publish has finished, keyed by
 * the message's unique id. It does so whether the awaited future succeeds with any status or
 * fails.
 */
package cluster.publish;

import annotations.Nullable;

import com.google.common.util.concurrent.FutureCallback;

import publish.PublishMessage;

import delivery.ClientPublishResult;
import delivery.PublishListener;

public class PublishCompletionCallback implements FutureCallback {

    private final PublishListener listener;
    private final PublishMessage publishMessage;

    public PublishCompletionCallback(final PublishListener listener,
                                     final PublishMessage publishMessage) {

        this.listener = listener;
        this.publishMessage = publishMessage;
    }

    /**
     * The status is not inspected. Any result, including null, only signals completion to the
     * listener.
     */
    public void handleStatus(@Nullable final ClientPublishResult clientPublishResult) {
        this.listener.onPublishFinished(publishMessage.getUniqueId());
    }

    @Override
    public void onSuccess(@Nullable Object result) {
        handleStatus((ClientPublishResult) result);
    }

    /**
     * A failure reports completion the same way, so the listener is told on either outcome.
     */
    @Override
    public void onFailure(final Throwable t) {
        this.listener.onPublishFinished(publishMessage.getUniqueId());
    }
}
