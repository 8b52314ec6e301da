/*
 * Answers client queries in two ways. Cluster lookups send a request message through Channel2 to a
 * node (the owning node from ClientScope, or one the caller names) and map the typed reply. Local
 * lookups build the result from the session store, connection tracker and ClientDataMapper held by
 * this service. getDetailsAsync chains the remote state fetch into a ClientDataCallback that
 * completes its own future. getClientStateAsync first checks that a stored session exists and has
 * not expired, then combines persisted details with session data fetched asynchronously.
 */
package app.client;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.ConnectionTracker;
import app.callback.ClientDataCallback;
import app.ext.ClientDetailGetRequest;
import app.ext.ClientStateQuery;
import app.mapping.ClientSessionMapper;
import app.mapping.ClientStateMapper;

import attributes.ExpiryChecker;

import clientsession.AttributeValue;
import clientsession.SessionData;

import scope.ClientScope;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import futures.FutureUtils;

import persistence.api.SessionStore;

import qualifiers.Qualifier;

import channel.Channel2;

import javax.inject.Inject;

@LazySingleton
public class ClientQueryService implements ClientQueryApi, ClientDataService {

    @NotNull
    private final ClientScope clusterState;
    @NotNull
    private final Channel2 remoteRouter;
    @NotNull
    private final ClientDataMapper clientDataMapper;
    @NotNull
    private final SessionStore clientLastSeen;
    @NotNull
    private final ConnectionTracker connectionTracker;

    @Inject
    public ClientQueryService(@Qualifier @NotNull ClientScope clusterState,
                              @NotNull Channel2 remoteRouter,
                              @NotNull ClientDataMapper persistentClientMapper,
                              @NotNull SessionStore clientLastSeen,
                              @NotNull ConnectionTracker connectionTracker) {
        this.clusterState = clusterState;
        this.remoteRouter = remoteRouter;
        this.clientDataMapper = persistentClientMapper;
        this.clientLastSeen = clientLastSeen;
        this.connectionTracker = connectionTracker;
    }

    @NotNull
    @Override
    public ListenableFuture<ClientData> getDetailsAsync(@NotNull String clientId) {
        // Any failure while starting the chain, including a null id, is delivered through the
        // returned future instead of being thrown to the caller.
        final SettableFuture<ClientData> future = SettableFuture.create();
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            FutureUtils.chain(getClientDataAsync(clientId), new ClientDataCallback(future, clientId, this));
        } catch(@NotNull Throwable e){
            future.setException(e);
        }
        return future;
    }

    @NotNull
    @Override
    public ListenableFuture<ClientState> getClientDataAsync(@NotNull String clientId) {

        // Unlike getDetailsAsync, a null id here throws directly; otherwise the query goes to the
        // node that ClientScope reports as owning the client.
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        return getClientAsyncFromNode(clientId, clusterState.getOwningNode(clientId));
    }

    @NotNull
    private ListenableFuture<ClientState> getClientAsyncFromNode(@NotNull String clientId,
                                                                 @NotNull String nodeId) {
        ClientStateQuery query = new ClientStateQuery(clientId);
        // The reply is decoded as ClientState and passed through ClientStateMapper before reaching
        // the caller; getSessionFromNode follows the same pattern with ClientSessionState and
        // ClientSessionMapper.
        return remoteRouter.send(query, nodeId, ClientState.class).map(new ClientStateMapper());
    }

    @Override
    public @NotNull ListenableFuture<ClientSessionState> getClientsOnNodeAsync(@NotNull String clientId,
                                                                                @NotNull String nodeId){
        // nodeId is checked first, so when both arguments are null the exception message names the
        // node.
        Preconditions.checkNotNull(nodeId, "Connected Node must not be null");
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");

        return getSessionFromNode(clientId, nodeId);
    }

    @NotNull
    private ListenableFuture<ClientSessionState> getSessionFromNode(@NotNull String clientId, @NotNull String nodeId) {
        ClientDetailGetRequest query = new ClientDetailGetRequest(clientId);
        return remoteRouter.send(query, nodeId, ClientSessionState.class).map(new ClientSessionMapper());
    }

    @NotNull
    @Override
    public ListenableFuture<ClientState> getClientStateAsync(@NotNull String clientId) {
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");

        // The attribute value is read once and the same instance is given to both the validity
        // check and the mapper.
        AttributeValue attributeValue = clientLastSeen.find(clientId);

        // unknown or expired session
        if (!isSessionValid(clientId, attributeValue, clientLastSeen)) {
            return Futures.immediateFuture(ClientState.EMPTY);
        }

        final SettableFuture<ClientState> future = SettableFuture.create();
        ClientDetails details = clientDataMapper.createPersistentClient(clientId, attributeValue);
        ClientState state = new ClientState();
        state.setConnected(true);
        state.setDetails(details);

        // The returned future completes only after the session fetch does: on success it carries
        // the details plus the fetched session data, which may be null, and a fetch failure is
        // passed through unchanged; the callback runs on the completing thread via directExecutor.
        ListenableFuture<SessionData> fetch = connectionTracker.fetchSessionAsync(clientId);

        Futures.addCallback(fetch, new FutureCallback<SessionData>() {
            @Override
            public void onSuccess(@Nullable SessionData sessionData) {
                state.setSessionData(sessionData);
                future.set(state);
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                future.setException(throwable);
            }
        }, MoreExecutors.directExecutor());

        return future;
    }

    @NotNull
    @Override
    public ClientSessionState getClientState(@NotNull String clientId) {
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");

        // A client without a channel still yields a state object, with connected left at its
        // default and a null ConnectedClient.
        ConnectedClient client = clientDataMapper.createConnectedClient(clientId);
        ClientSessionState state = new ClientSessionState();
        if(client != null){
            state.setConnected(true);
        }
        state.setConnectedClient(client);
        return state;
    }

    /**
     * A session counts as valid only when both the attribute value and a last-seen timestamp exist
     * and ExpiryChecker does not report expiry; the age is milliseconds since that timestamp, e.g.
     * last seen 90,000 ms before now gives age 90000.
     */
    private boolean isSessionValid(@NotNull String clientId,
                                   @Nullable AttributeValue attributeValue,
                                   @NotNull SessionStore clientLastSeen) {

        if (attributeValue == null)
            return false;

        Long lastSeen = clientLastSeen.getTimestamp(clientId);
        if (lastSeen == null)
            return false;

        final long age = System.currentTimeMillis() - lastSeen;
        return !ExpiryChecker.isExpired(attributeValue, age);
    }
}
