package clientsession;

import app.keyindex.AttributeStore;
import app.keyindex.AttributeStoreProvider;
import com.google.inject.AbstractModule;
import com.hivemq.extension.sdk.api.services.session.SessionAttributeStore;
import flowcontrol.AsyncMessageFlow;
import flowcontrol.DefaultAsyncMessageFlow;
import session.store.SessionAttributeStoreImpl;

/**
 * Binds the replicated attribute store, the client attribute service, the extensions' session
 * attribute store and the incoming message flow.
 */
public class AttributeServiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(AttributeStore.class).toProvider(AttributeStoreProvider.class);
        bind(ClientAttributeService.class).to(ClientAttributeServiceImpl.class);
        bind(SessionAttributeStore.class).to(SessionAttributeStoreImpl.class);
        bind(AsyncMessageFlow.class).to(DefaultAsyncMessageFlow.class);
    }
}
