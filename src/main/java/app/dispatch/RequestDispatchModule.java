package app.dispatch;

import com.google.inject.AbstractModule;

/**
 * Binds the handler of incoming cluster requests to the {@link RequestDispatcher}, which serves
 * every request type that the provider registry names.
 */
public class RequestDispatchModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(MessageHandler.class).to(RequestDispatcher.class);
    }
}
