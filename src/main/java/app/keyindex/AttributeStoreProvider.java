/*
 * Hands out the attribute store by delegating to an injected provider of LocalAttributeStore, so
 * callers that ask for the AttributeStore interface receive the local persisted implementation.
 */
package app.keyindex;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provider for the attribute store.
 *
 */
public class AttributeStoreProvider implements Provider<AttributeStore> {

    private final Provider<LocalAttributeStore> attributeStoreProvider;

    @Inject
    AttributeStoreProvider(final Provider<LocalAttributeStore> attributeStoreProvider) {
        this.attributeStoreProvider = attributeStoreProvider;
    }

    @Override
    public AttributeStore get() {
        // get() and getAttributeStore() give the same result; both go through the injected
        // provider.
        return getAttributeStore();
    }

    /**
     * @return the local store for persisted attributes.
     */
    public AttributeStore getAttributeStore() {
        return attributeStoreProvider.get();
    }
}
