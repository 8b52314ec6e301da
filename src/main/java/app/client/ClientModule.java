package app.client;

import app.binding.ClientSessionStore;

import cluster.sessions.ClientSessionStoreImpl;

import com.google.inject.AbstractModule;

/**
 * Binds the client query interfaces to {@link ClientQueryService} and the session store to
 * {@link ClientSessionStoreImpl}.
 */
public class ClientModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClientQueryApi.class).to(ClientQueryService.class);
        bind(ClientDataService.class).to(ClientQueryService.class);
        bind(ClientSessionStore.class).to(ClientSessionStoreImpl.class);
    }
}
