package app.client;

import com.google.inject.AbstractModule;

/**
 * Binds the client query interfaces to {@link ClientQueryService}.
 */
public class ClientModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClientQueryApi.class).to(ClientQueryService.class);
        bind(ClientDataService.class).to(ClientQueryService.class);
    }
}
