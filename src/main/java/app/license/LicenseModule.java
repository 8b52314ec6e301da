package app.license;

import app.dispatch.HandlerMap;
import app.license.request.LicenseCheckRequest;
import app.license.request.LicenseInfoRequest;
import app.license.request.LicenseStatusRequest;

import com.google.inject.AbstractModule;

import license.LicenseCheckRequestHandler;
import license.LicenseInfoHandler;
import license.LicenseStatusHandler;

import javax.inject.Inject;

/**
 * The licence checks between nodes: the licence pages of all nodes and the handlers of the licence
 * requests.
 */
public class LicenseModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeDataProvider.class).to(LicenseLimitChecker.class);
        bind(Handlers.class).asEagerSingleton();
    }

    /**
     * Registers the licence handlers for their requests.
     */
    static class Handlers {

        @Inject
        Handlers(final HandlerMap handlers,
                 final LicenseCheckRequestHandler check,
                 final LicenseInfoHandler info,
                 final LicenseStatusHandler status) {
            handlers.register(LicenseCheckRequest.class, check);
            handlers.register(LicenseInfoRequest.class, info);
            handlers.register(LicenseStatusRequest.class, status);
        }
    }
}
