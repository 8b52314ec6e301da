package extension.services;

import annotations.NotNull;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import messaging.RequestResponse;

/**
 * Messages between the extensions of the cluster's nodes: callbacks are registered per identifier
 * and extension class loader; a broadcast goes to the callbacks of that identifier on the nodes and
 * gives one future answer per node.
 */
public interface ExtensionMessaging {

    @NotNull String getNodeId();

    void registerCallback(@NotNull String identifier, @NotNull ExtensionMessageCallback callback,
                          @NotNull ExtensionClassLoader extensionClassLoader);

    boolean unregisterCallback(@NotNull String identifier, @NotNull ExtensionClassLoader extensionClassLoader);

    @NotNull List<CompletableFuture<ExtensionMessageResponse>> broadcast(@NotNull String identifier, @NotNull byte[] message,
                                                                         @NotNull ExtensionMessageOptions messageOptions,
                                                                         @NotNull ExtensionClassLoader extensionClassLoader);

    /**
     * A message from another node; it is answered through the response callback.
     */
    void onMessageReceived(@NotNull String identifier, @NotNull byte[] message,
                           @NotNull ExtensionMessageOptions extensionMessageOptions,
                           @NotNull RequestResponse responseCallback);
}
