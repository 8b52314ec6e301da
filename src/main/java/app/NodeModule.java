/*
 * Gives Guice the node's settings and module set. It maps the LazySingleton annotation onto
 * Guice's singleton scope and runs the @PostConstruct methods of every injected instance through a
 * type listener. It also provides one scheduled executor for supervision.
 */
package app;

import annotations.NotNull;
import app.config.ConfigReader;
import app.shutdown.ShutdownHookRegistrar;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import supervision.ExecutorQualifier;

import javax.annotation.PostConstruct;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;

/**
 * The node's main Guice module: settings, the lazy singleton scope, {@code @PostConstruct} calls
 * and the node-wide services.
 */
public class NodeModule extends AbstractModule {

    private final @NotNull ConfigReader config;

    public NodeModule(final @NotNull ConfigReader config) {
        this.config = config;
    }

    @Override
    protected void configure() {
        // Classes annotated @LazySingleton, such as BackupStateHandler, get one instance per
        // injector.
        bindScope(LazySingleton.class, Scopes.SINGLETON);
        bind(ConfigReader.class).toInstance(config);
        // Matchers.any() puts the listener on every type Guice injects, so any class can use
        // @PostConstruct.
        bindListener(Matchers.any(), new PostConstructListener());
        // Built as soon as the injector is created, not on first use.
        bind(ShutdownHookRegistrar.class).asEagerSingleton();
        install(new app.dispatch.ClusterTransportModule());
        install(new app.dispatch.RequestDispatchModule());
        install(new app.row.StoreModule());
        install(new clientsession.AttributeServiceModule());
        install(new app.kind.NodeStateModule());
        install(new app.license.LicenseModule());
        install(new app.client.ClientModule());
        install(new topictree.TopicTreeModule());
        install(new app.clientqueue.ClientQueueModule());
        install(new app.store.RetainedStoreModule());
        install(new cluster.publish.ClusterPublishModule());
        install(new bindings.DownloadModule());
        install(new backup.wiring.BackupModule());
        install(new app.connect.ListenerModule());
        install(new controlcenter.ui.ControlCenterModule());
        install(new extension.services.ExtensionServicesModule());
        install(new app.consumer.ConsumerModule());
    }

    @Provides
    @Singleton
    @ExecutorQualifier
    ListeningScheduledExecutorService supervisionExecutor() {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
    }

    /**
     * Calls every {@code @PostConstruct} method of an instance once Guice has injected it.
     */
    private static class PostConstructListener implements TypeListener {

        @Override
        public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
            // Walks the class and its superclasses up to, but not including, Object, so inherited
            // @PostConstruct methods are found too. getDeclaredMethods alone sees only the class's
            // own methods, private ones included.
            for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(PostConstruct.class)) {
                        // Needed to invoke private or package-private methods by reflection.
                        method.setAccessible(true);
                        // Each method found becomes an injection listener, called on the instance
                        // after Guice has injected it.
                        encounter.register((InjectionListener<I>) instance -> invoke(method, instance));
                    }
                }
            }
        }

        private static void invoke(final @NotNull Method method, final @NotNull Object instance) {
            try {
                // Invoked with no arguments.
                method.invoke(instance);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (final InvocationTargetException e) {
                // Unwraps the reflection wrapper so that the method's own exception is the cause,
                // and creating the instance fails.
                throw new IllegalStateException("@PostConstruct " + method + " failed", e.getCause());
            }
        }
    }
}
