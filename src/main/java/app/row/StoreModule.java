package app.row;

import com.google.inject.AbstractModule;
import flowcontrol.MessageFlowStore;
import flowcontrol.XodusMessageFlowStore;

/**
 * Binds the Xodus stores of session attributes and of the incoming message flow.
 */
public class StoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(persistence.api.AttributeStore.class).to(ExodusAttributeStore.class);
        bind(MessageFlowStore.class).to(XodusMessageFlowStore.class);
    }
}
