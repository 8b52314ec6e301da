package extension.services;

import app.dispatch.HandlerMap;
import app.message.MessageRequestHandler;
import app.message.request.MessageRequest;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import scheduling.SchedulerQualifier;

/**
 * The extension services: cluster discovery callbacks, extension messaging (with the handler of
 * incoming messages) and the scheduler their callbacks run on.
 */
public class ExtensionServicesModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClusterService.class).to(ClusterDiscoveryService.class);
        bind(ExtensionMessaging.class).to(ExtensionMessagingService.class);
        bind(Handlers.class).asEagerSingleton();
    }

    @Provides
    @Singleton
    @SchedulerQualifier
    ScheduledExecutorService extensionScheduler() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("extension-scheduler-%d").setDaemon(true).build());
    }

    /**
     * Registers the handler of incoming extension messages.
     */
    static class Handlers {

        @Inject
        Handlers(final HandlerMap handlers, final MessageRequestHandler messageRequest) {
            handlers.register(MessageRequest.class, messageRequest);
        }
    }
}
