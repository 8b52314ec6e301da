/*
 * Declares how a publish is delivered to one client or to many. Both calls are asynchronous and
 * report per-client PublishResult values through a ListenableFuture.
 */
package cluster.dispatch;

import com.google.common.util.concurrent.ListenableFuture;

import annotations.NotNull;

import delivery.PublishResult;

import publish.PublishMessage;

import routing.PublishItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public interface PublishDistributor {

    /**
     * Delivers to a single client. The flags and subscription identifiers describe how the message
     * is delivered to that client.
     */
    ListenableFuture<PublishResult> publishToClient(
            @NotNull PublishMessage publishMessage,
            @NotNull String clientId,
            int qos,
            boolean retain,
            boolean retainAsPublished,
            boolean messageExpiryInterval,
            boolean willMessage,
            List<Integer> subscriptionIdentifiers,
            Executor executor);

    /**
     * clientIds maps each client id to its PublishItem. The result map is keyed by client id.
     */
    ListenableFuture<Map<String, PublishResult>> publishToClients(
            @NotNull PublishMessage publishMessage,
            @NotNull Map<String, PublishItem> clientIds,
            ExecutorService executorService);
}
