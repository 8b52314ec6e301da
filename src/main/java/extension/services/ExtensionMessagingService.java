/*
 * Routes byte messages between extensions across the cluster. Extensions register a callback under
 * an identifier; registrationsById holds the single active owner per identifier, chosen by
 * extension priority, while identifiersByExtension records which identifiers each extension asked
 * for so they can be dropped when it stops. broadcast checks an estimated size and sends the
 * request to each cluster node id, optionally excluding this one. It version-checks nodes that
 * have a stored version and returns one future per node. Incoming messages are handed to the
 * registered callback on a single-thread executor, and each reply is tracked in pendingResponses
 * so it is answered at most once, either by the extension's respond call or negatively when the
 * extension stops.
 */
package extension.services;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigReader;

import app.kind.NodeStateStore;

import classloader.ExtensionClassLoader;

import cluster.channel.ClusterChannel;

import cluster.dispatch.NodeIdentity;

import scope.ClientScope;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessage;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;

import converters.ResponseConverter;

import errors.ErrorReporter;

import callback.CallbackExecutor;

import extensions.ExtensionDescriptor;
import extensions.ExtensionRegistry;
import extensions.FutureConverter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import messages.InternalMessageResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import parameters.ExtensionMessageOptionsImpl;

import qualifiers.Qualifier;

import app.message.request.MessageRequest;

import messaging.MessageStatus;
import messaging.RequestResponse;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

@LazySingleton
public class ExtensionMessagingService implements ExtensionMessaging {

    private static final Logger LOG = LoggerFactory.getLogger(ExtensionMessagingService.class);
    /**
     * Version string each target node is compared against in sendToNodeChecked before a message is
     * sent to it.
     */
    private static final @NotNull String requiredVersion = "4.1.0";

    private final @NotNull ClusterChannel messageChannel;
    /**
     * Per-node store that may hold a version for a node; used here only through containsKey and
     * compareValuesAsync.
     */
    private final @NotNull NodeStateStore versionChecker;
    /**
     * Supplies the ids of the cluster nodes that broadcast sends to.
     */
    private final @NotNull ClientScope clusterNodeProvider;
    private final @NotNull CallbackExecutor callbackExecutor;
    private final @NotNull NodeIdentity nodeIdentity;
    private final @NotNull ExtensionRegistry extensionRegistry;
    /**
     * Single-thread, metered executor on which every received message's callback runs, one after
     * another in submission order.
     */
    private final @NotNull ExecutorService messageExecutor;
    /**
     * Upper bound in bytes for the estimated outgoing request and for a response payload plus
     * eight bytes.
     */
    private final int maxMessageSize;
    /**
     * Lists may include identifiers whose active registration belongs to another, higher-priority
     * extension. Each list is a plain ArrayList, mutated inside compute or under the synchronized
     * register and unregister methods.
     */
    final @VisibleForTesting @NotNull Map<ExtensionDescriptor, List<String>> identifiersByExtension;
    /**
     * Replies still owed by each extension. An entry is added when a message is dispatched and
     * removed by respond, or all at once by removeExtension.
     */
    final @VisibleForTesting @NotNull Map<ExtensionDescriptor, List<RequestResponse>> pendingResponses;
    /**
     * Active callback per identifier; at any moment only one extension owns an identifier.
     */
    final @VisibleForTesting @NotNull Map<String, CallbackRegistration> registrationsById;

    @Inject
    public ExtensionMessagingService(
            final @NotNull ClusterChannel messageChannel,
            final @NotNull NodeStateStore versionChecker,
            final @Qualifier @NotNull ClientScope clientScope,
            final @NotNull CallbackExecutor callbackExecutor,
            final @NotNull NodeIdentity nodeIdentity,
            final @NotNull ExtensionRegistry extensionRegistry,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConfigReader configReader) {
        this.messageChannel = messageChannel;
        this.versionChecker = versionChecker;
        this.clusterNodeProvider = clientScope;
        this.callbackExecutor = callbackExecutor;
        this.nodeIdentity = nodeIdentity;
        this.extensionRegistry = extensionRegistry;
        identifiersByExtension = new ConcurrentHashMap<>();
        registrationsById = new ConcurrentHashMap<>();
        pendingResponses = new ConcurrentHashMap<>();
        messageExecutor = createExecutor(metricRegistry);
        maxMessageSize = configReader.getInt("extension-cluster-message-max-size");

        // The executor is stopped on shutdown, waiting up to the configured number of seconds
        // before forcing it.
        shutdownHookRegistry.register(new ExecutorShutdownHook(
                messageExecutor, configReader.getInt("extension-cluster-message-executor.shutdown-timeout")));

        // Stopping an extension drops its registrations and answers its outstanding requests
        // negatively.
        extensionRegistry.addStopListener(descriptor -> removeExtension(descriptor));
    }

    /**
     * Wraps a single-thread executor with metrics under a fixed name and in a listening decorator;
     * the single thread serialises all message callbacks.
     */
    private @NotNull ExecutorService createExecutor(@NotNull final MetricRegistry metricRegistry) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        return MoreExecutors.listeningDecorator(
                new InstrumentedExecutorService(executorService, metricRegistry, "com.hivemq.extensions.messaging-executor"));
    }

    /**
     * An identifier the extension registered is dropped only if its registration belongs to this
     * extension or to a loader that no longer has a descriptor. An identifier taken over by
     * another extension keeps that owner. Then every reply still pending for the extension gets a
     * negative response carrying this node's id, so each of those requests is still answered.
     */
    @VisibleForTesting
    void removeExtension(final @NotNull ExtensionDescriptor descriptor) {
        final List<String> identifiers = identifiersByExtension.remove(descriptor);
        if (identifiers != null) {
            for (final String identifier : identifiers) {
                registrationsById.computeIfPresent(identifier, (k, registration) -> {
                    final ExtensionDescriptor owner = extensionRegistry.getDescriptor(registration.getExtensionClassLoader());
                    return owner == null || owner.equals(descriptor) ? null : registration;
                });
            }
        }

        final List<RequestResponse> responseCallbacks = pendingResponses.remove(descriptor);
        if (responseCallbacks != null) {
            for (final RequestResponse responseCallback : responseCallbacks) {
                responseCallback.sendResponse(new InternalMessageResponse(false, nodeIdentity.getNodeId()));
            }
        }
    }

    @Override
    public @NotNull String getNodeId() {
        return nodeIdentity.getNodeId();
    }

    /**
     * Synchronized so the two map updates happen together relative to other register and
     * unregister calls. The identifier is recorded for the extension even when it loses the
     * priority contest, so removeExtension later checks it.
     */
    @Override
    public synchronized void registerCallback(
            final @NotNull String identifier, final @NotNull ExtensionMessageCallback callback,
            final @NotNull ExtensionClassLoader extensionClassLoader) {

        checkNotNull(identifier, "An identifier must never be null");
        checkNotNull(callback, "A extensionMessageCallback must never be null");
        checkNotNull(extensionClassLoader, "A extension classloader must never be null");

        final ExtensionDescriptor descriptor = extensionRegistry.getDescriptor(extensionClassLoader);
        if (descriptor == null) {
            throw new IllegalStateException("No extension found for classloader");
        }

        // Duplicates are skipped, so an identifier appears at most once in an extension's list.
        identifiersByExtension.compute(descriptor, (k, list) -> {
            if (list != null) {
                if (!list.contains(identifier)) {
                    list.add(identifier);
                }
                return list;
            } else {
                return Lists.newArrayList(identifier);
            }
        });

        // Decides the owner: a newcomer replaces an existing registration when the previous owner
        // has no descriptor or a priority lower than or equal to its own. E.g. previous priority
        // 10 and new priority 5 keeps the old callback, while new priority 10 or 20 replaces it.
        registrationsById.compute(identifier, (k, registration) -> {
            if (registration == null) {
                return new CallbackRegistration(callback, extensionClassLoader);
            } else {
                final ExtensionClassLoader previousClassloader = registration.getExtensionClassLoader();

                final ExtensionDescriptor previousDescriptor = extensionRegistry.getDescriptor(previousClassloader);
                if (previousDescriptor == null || previousDescriptor.getPriority() <= descriptor.getPriority()) {
                    return new CallbackRegistration(callback, extensionClassLoader);
                } else {
                    return registration;
                }
            }
        });
    }

    /**
     * Returns false when the extension never listed the identifier or when the active registration
     * belongs to a different class loader. Only on success is the registration removed and an
     * emptied list dropped from the map.
     */
    @Override
    public synchronized boolean unregisterCallback(final @NotNull String identifier, final @NotNull ExtensionClassLoader extensionClassLoader) {
        checkNotNull(identifier, "An identifier must never be null");
        checkNotNull(extensionClassLoader, "A extension classloader must never be null");

        final ExtensionDescriptor descriptor = extensionRegistry.getDescriptor(extensionClassLoader);
        if (descriptor == null) {
            throw new IllegalStateException("No extension found for classloader");
        }

        final List<String> identifiers = identifiersByExtension.get(descriptor);
        if (identifiers == null) {
            return false;
        }

        final boolean removed = identifiers.remove(identifier);

        if (removed) {
            final CallbackRegistration registration = registrationsById.get(identifier);
            if (registration == null || !registration.getExtensionClassLoader().equals(extensionClassLoader)) {
                // Putting the identifier back keeps the extension's claim, so a later
                // removeExtension still considers it.
                identifiers.add(identifier);
                return false;
            }

            registrationsById.remove(identifier);
            if (identifiers.isEmpty()) {
                identifiersByExtension.remove(descriptor);
            }
        }
        return removed;
    }

    /**
     * Returns one future per target node, each completing with that node's response or failing
     * with the send or version-check error; the list follows HashSet iteration order, not any node
     * order.
     */
    @Override
    public @NotNull List<CompletableFuture<ExtensionMessageResponse>> broadcast(
            final @NotNull String identifier, final @NotNull byte[] message, final @NotNull ExtensionMessageOptions messageOptions,
            final @NotNull ExtensionClassLoader extensionClassLoader) {

        checkNotNull(identifier, "An identifier must never be null");
        checkNotNull(message, "A message must never be null");
        checkNotNull(messageOptions, "ExtensionMessageOptions must never be null");
        checkNotNull(extensionClassLoader, "An extension class loader must never be null");

        // Only the SDK's own options implementation is accepted; any other implementation of the
        // interface is rejected.
        if (!(messageOptions instanceof ExtensionMessageOptionsImpl)) {
            throw new DoNotImplementException(ExtensionMessageOptionsImpl.class.getSimpleName());
        }

        // The limit is checked against the estimate, which adds identifier and option entries to
        // the payload length.
        final int estimatedMessageSize = estimateMessageSize(identifier, message, messageOptions);
        if (estimatedMessageSize > maxMessageSize) {
            throw new IllegalArgumentException(
                    "Message size to large. Maximum allowed: " + maxMessageSize + " | Received: " + message.length);
        }

        final ImmutableList.Builder<CompletableFuture<ExtensionMessageResponse>> responses = new ImmutableList.Builder<>();
        // Copied into a new set so removing this node for OTHERS leaves the provider's collection
        // alone.
        final Set<String> members = new HashSet<>(clusterNodeProvider.getNodeIds());

        final BroadcastMode broadcastMode = messageOptions.getBroadcastMode();
        if (broadcastMode == BroadcastMode.OTHERS) {
            members.remove(nodeIdentity.getNodeId());
        }

        for (final String nodeId : members) {
            final ListenableFuture<InternalMessageResponse> responseFuture = sendToNodeChecked(identifier, message, messageOptions, nodeId);
            // Converts to a CompletableFuture with an identity mapping, completing on
            // callbackExecutor.
            final CompletableFuture<ExtensionMessageResponse> resultFuture = FutureConverter.convert(responseFuture, r -> r, callbackExecutor);
            responses.add(resultFuture);
        }

        return responses.build();
    }

    /**
     * Estimates the wire size: payload bytes plus a fixed 76, then twice the character count plus
     * 38 for each option key, each option value and the identifier. For a 100-byte payload,
     * identifier "abc" and one option "k"="vv": 100 + 76 + 40 + 42 + 44 = 302.
     */
    private int estimateMessageSize(
            final @NotNull String identifier,
            final @NotNull byte[] message,
            final @NotNull ExtensionMessageOptions messageOptions) {

        int size = message.length;

        size += 12 + 64;

        for (final Map.Entry<String, String> entry : messageOptions.get().entrySet()) {
            size += entry.getKey().length() * 2 + 38;

            size += entry.getValue().length() * 2 + 38;
        }

        size += identifier.length() * 2 + 38;

        return size;
    }

    private @NotNull ListenableFuture<InternalMessageResponse> sendToNodeChecked(
            final @NotNull String identifier,
            final @NotNull byte[] message,
            final @NotNull ExtensionMessageOptions messageOptions,
            final @NotNull String nodeId) {

        // The per-node version comparison runs only when the store holds a version for the
        // node. Without one, messages go out unchecked.
        if (versionChecker.containsKey(nodeId)) {

            // Bridges the asynchronous version check to the returned future. A non-null result
            // above -1 chains the actual send; anything else fails the future with
            // IncompatibleHiveMQVersionException.
            final SettableFuture<InternalMessageResponse> future = SettableFuture.create();
            Futures.addCallback(versionChecker.compareValuesAsync(nodeId, requiredVersion),
                    new FutureCallback<Integer>() {
                        // Helper reached only through onSuccess; it is not one of the
                        // FutureCallback methods.
                        public void onVersionChecked(final @Nullable Integer result) {
                            if (result != null && result > -1) {
                                // setFuture makes the outer future mirror the send's outcome,
                                // failure included.
                                future.setFuture(sendToNode(identifier, messageOptions, message, nodeId));
                            } else {
                                future.setException(IncompatibleHiveMQVersionException.INSTANCE);
                            }
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable e) {
                            // A failure of the check itself is reported and then passed unchanged
                            // to the caller's future.
                            ErrorReporter.report(e);
                            future.setException(e);
                        }

                        @Override
                        public void onSuccess(final @Nullable Integer result) {
                            onVersionChecked(result);
                        }
                    }, callbackExecutor);
            return future;

        } else {
            return sendToNode(identifier, messageOptions, message, nodeId);
        }
    }

    private @NotNull ListenableFuture<InternalMessageResponse> sendToNode(
            final @NotNull String identifier,
            final @NotNull ExtensionMessageOptions messageOptions,
            final @NotNull byte[] message,
            final @NotNull String nodeId) {

        // Wraps identifier, options and payload in one request sent over the cluster channel to
        // the given node, expecting an InternalMessageResponse back.
        final MessageRequest messageRequest = new MessageRequest(identifier, messageOptions, message);
        return messageChannel.send(messageRequest, nodeId, InternalMessageResponse.class)
                .execute(new ResponseConverter());
    }

    /**
     * Unknown identifiers are refused at once with a negative reply from this node. Otherwise the
     * registration captured here runs later on the message executor. By then its extension may be
     * gone, so the descriptor is looked up again and a missing one also gets a negative reply.
     */
    @Override
    public void onMessageReceived(
            final @NotNull String identifier, final @NotNull byte[] message,
            final @NotNull ExtensionMessageOptions extensionMessageOptions,
            final @NotNull RequestResponse responseCallback) {
        checkNotNull(identifier, "A identifier must never be null");
        checkNotNull(message, "A message must never be null");
        checkNotNull(extensionMessageOptions, "ExtensionMessageOptions must never be null");

        final CallbackRegistration registration = registrationsById.get(identifier);
        if (registration == null) {
            responseCallback.sendResponse(new InternalMessageResponse(false, nodeIdentity.getNodeId()));
            return;
        }

        messageExecutor.submit(() -> {
            final ClassLoader callerClassLoader = Thread.currentThread().getContextClassLoader();

            final ExtensionClassLoader extensionClassLoader = registration.getExtensionClassLoader();
            final ExtensionDescriptor extensionDescriptor = extensionRegistry.getDescriptor(extensionClassLoader);
            if (extensionDescriptor == null) {
                responseCallback.sendResponse(new InternalMessageResponse(false, nodeIdentity.getNodeId()));
                return;
            }

            // The reply is recorded as pending before the callback runs, so if the extension stops
            // mid-call, removeExtension can still answer it.
            pendingResponses.compute(extensionDescriptor, (k, list) -> {
                if (list != null) {
                    list.add(responseCallback);
                    return list;
                } else {
                    return Lists.newArrayList(responseCallback);
                }
            });

            try {
                // The callback runs with its extension's class loader as the context loader;
                // finally gives the executor thread back its previous loader.
                Thread.currentThread().setContextClassLoader(extensionClassLoader);
                registration.getCallback()
                        .receive(
                                new ReceivedMessage(
                                        message, extensionMessageOptions, responseCallback,
                                        callerClassLoader, extensionClassLoader, pendingResponses, extensionDescriptor));
            } finally {
                Thread.currentThread().setContextClassLoader(callerClassLoader);
            }
        });

    }

    /**
     * Message view handed to the callback. It carries the reply handle and both class loaders, so
     * respond can send under the caller's loader and then switch the thread back to the
     * extension's loader.
     */
    private class ReceivedMessage implements ExtensionMessage {
        private final @NotNull byte[] messageBytes;
        private final @NotNull ExtensionMessageOptions messageOptions;
        private final @NotNull RequestResponse responseCallback;
        private final @NotNull ClassLoader callerClassLoader;
        private final @NotNull ExtensionClassLoader extensionClassLoader;
        private final @NotNull Map<ExtensionDescriptor, List<RequestResponse>> pendingResponses;
        private final @NotNull ExtensionDescriptor extensionDescriptor;

        private ReceivedMessage(
                final @NotNull byte[] messageBytes,
                final @NotNull ExtensionMessageOptions messageOptions,
                final @NotNull RequestResponse responseCallback,
                final @NotNull ClassLoader callerClassLoader,
                final @NotNull ExtensionClassLoader extensionClassLoader,
                final @NotNull Map<ExtensionDescriptor, List<RequestResponse>> pendingResponses,
                final @NotNull ExtensionDescriptor extensionDescriptor) {
            this.messageBytes = messageBytes;
            this.messageOptions = messageOptions;
            this.responseCallback = responseCallback;
            this.callerClassLoader = callerClassLoader;
            this.extensionClassLoader = extensionClassLoader;
            this.pendingResponses = pendingResponses;
            this.extensionDescriptor = extensionDescriptor;
        }

        /**
         * A non-null reply whose length plus 8 exceeds maxMessageSize is rejected. E.g. with a
         * limit of 1000, a 995-byte reply counts as 1003, so the request is marked FAILED if still
         * pending and IllegalArgumentException is thrown. Otherwise the reply, or a null payload,
         * is sent as a success only if still pending, so a second call, or one after the extension
         * stopped, sends nothing.
         */
        @Override
        public void respond(final @Nullable byte[] message) {
            if (message != null && message.length + 8 > maxMessageSize) {

                try {
                    Thread.currentThread().setContextClassLoader(callerClassLoader);
                    //not pending if extension unloaded, which then answers the request itself
                    if (removePending()) {
                        responseCallback.sendStatus(MessageStatus.FAILED);
                    }
                    throw new IllegalArgumentException(
                            "Message size to large. Maximum allowed: " + maxMessageSize + " | Received: " + (message.length + 8));
                } finally {
                    // Runs even while the exception propagates, so both paths leave the thread on
                    // the extension loader.
                    Thread.currentThread().setContextClassLoader(extensionClassLoader);
                }

            }

            try {
                Thread.currentThread().setContextClassLoader(callerClassLoader);
                //not pending if extension unloaded, which then answers the request itself
                if (removePending()) {
                    responseCallback.sendResponse(new InternalMessageResponse(true, nodeIdentity.getNodeId(), message));
                }
            } finally {
                Thread.currentThread().setContextClassLoader(extensionClassLoader);
            }
        }

        /**
         * A one-element array carries the removal result out of the lambda. Removal uses equals on
         * the reply handle, and the extension's entry stays in the map even when its list becomes
         * empty.
         */
        private boolean removePending() {
            final boolean[] removed = {false};
            pendingResponses.computeIfPresent(extensionDescriptor, (k, list) -> {
                removed[0] = list.remove(responseCallback);
                return list;
            });
            return removed[0];
        }

        @Override
        public @NotNull byte[] receive() {
            return messageBytes;
        }

        @Override
        public @NotNull ExtensionMessageOptions getExtensionMessageOptions() {
            return messageOptions;
        }
    }

    /**
     * Stops the message executor synchronously during shutdown. Queued tasks may finish within
     * shutdownTimeout seconds; after that, or on interruption, shutdownNow is called.
     */
    private static class ExecutorShutdownHook extends ShutdownHook {
        private final @NotNull ExecutorService executor;
        private final int shutdownTimeout;

        ExecutorShutdownHook(final @NotNull ExecutorService executor, final int shutdownTimeout) {
            this.executor = executor;
            this.shutdownTimeout = shutdownTimeout;
        }

        @NotNull
        @Override
        public String name() {
            return "ExtensionMessagingExecutorShutdownHook";
        }

        @NotNull
        @Override
        public Priority priority() {
            return Priority.DOES_NOT_MATTER;
        }

        @Override
        public boolean isAsynchronous() {
            return false;
        }

        @Override
        public void run() {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Shutting down extension messaging executor service");
            }
            executor.shutdown();

            try {
                if (!executor.awaitTermination(shutdownTimeout, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Pairs a callback with the class loader of the extension that registered it; through that
     * loader the registry yields the owner, its priority and whether it is still loaded.
     */
    public static class CallbackRegistration {
        private final @NotNull ExtensionMessageCallback callback;
        private final @NotNull ExtensionClassLoader extensionClassLoader;

        CallbackRegistration(
                final @NotNull ExtensionMessageCallback callback,
                final @NotNull ExtensionClassLoader extensionClassLoader) {
            this.callback = callback;
            this.extensionClassLoader = extensionClassLoader;
        }

        @NotNull ExtensionMessageCallback getCallback() {
            return callback;
        }

        public @NotNull ExtensionClassLoader getExtensionClassLoader() {
            return extensionClassLoader;
        }
    }
}
