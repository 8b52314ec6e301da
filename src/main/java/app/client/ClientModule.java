package app.client;

import app.binding.ClientSessionStore;

import cluster.sessions.ClientSessionStoreImpl;
import cluster.sessions.LocalSessionStore;

import com.google.inject.AbstractModule;

import persistence.api.SessionStore;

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
        bind(SessionStore.class).to(LocalSessionStore.class);
    }
}
