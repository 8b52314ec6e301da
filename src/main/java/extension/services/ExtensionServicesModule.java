/*
 * A Guice module that binds three service interfaces to their implementations and provides one
 * scheduler for the extension services. configure maps ClusterService, ExtensionMessaging and
 * ClientLifecycleListenerRegistry. Because of @Singleton, extensionScheduler is created once per
 * injector and is injected wherever @SchedulerQualifier marks a ScheduledExecutorService.
 */
package extension.services;

import app.client.lifecycle.ClientLifecycleEventListenerRegistry;
import app.client.lifecycle.ClientLifecycleListenerRegistry;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.inject.Singleton;

import scheduling.SchedulerQualifier;

/**
 * The extension services: cluster discovery callbacks, extension messaging, the client lifecycle
 * listener registry and the scheduler their callbacks run on.
 */
public class ExtensionServicesModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClusterService.class).to(ClusterDiscoveryService.class);
        bind(ExtensionMessaging.class).to(ExtensionMessagingService.class);
        bind(ClientLifecycleListenerRegistry.class).to(ClientLifecycleEventListenerRegistry.class);
    }

    @Provides
    @Singleton
    @SchedulerQualifier
    ScheduledExecutorService extensionScheduler() {
        // With a single daemon thread, scheduled tasks run one at a time and never keep the JVM
        // alive. Threads are named extension-scheduler-0 and so on.
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("extension-scheduler-%d").setDaemon(true).build());
    }
}
