package app.license;

import com.google.inject.AbstractModule;

/**
 * The licence checks between nodes: the licence pages of all nodes.
 */
public class LicenseModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeDataProvider.class).to(LicenseLimitChecker.class);
    }
}
