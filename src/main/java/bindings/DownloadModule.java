/*
 * Guice module that wires the download and trace-recording services: interfaces are bound to their
 * implementations, two services come from provider classes, and RecordingSerializer receives
 * static injection when the injector is built.
 */
package bindings;

import futures.FutureFactory;
import hooks.ShutdownHookImpl;

import app.tracing.recording.RecordingSerializer;
import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecordingFactory;
import app.tracing.recording.TraceRecordingFactoryImpl;

import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import tracing.RecordingListener;
import tracing.RecordingRegistry;
import tasks.TaskQueueImpl;
import tasks.TaskMonitor;
import tasks.TaskMonitorImpl;

import app.chunks.ChunkStore;
import transfer.ChunkStoreProvider;
import transfer.ConnectionProvider;
import download.DownloadService;

import javax.inject.Singleton;

/**
 * binding module
 */
public class DownloadModule extends SingletonModule<Class>
{

    public DownloadModule()
    {
        // Passing the module class as the key gives every instance of this module the same key in
        // SingletonModule.
        super(DownloadModule.class);
    }

    @Override
    protected void configure()
    {
        bind(RecordingListener.class).to(TaskMonitorImpl.class).in(Singleton.class);
        bind(TaskMonitor.class).to(TaskMonitorImpl.class).in(Singleton.class);
        bind(RecordingRegistry.class).to(TaskQueueImpl.class).in(Singleton.class);
        bind(RecordingService.class).in(Singleton.class);
        bind(FutureFactory.class).to(ShutdownHookImpl.class).in(Singleton.class);
        // No scope is given, so Guice creates a new TraceRecordingFactoryImpl for each injection.
        bind(TraceRecordingFactory.class).to(TraceRecordingFactoryImpl.class);
        bind(DownloadService.class).toProvider(ConnectionProvider.class).in(LazySingleton.class);
        bind(ChunkStore.class).toProvider(ChunkStoreProvider.class).in(LazySingleton.class);
        // Guice fills the static injection points of RecordingSerializer instead of building an
        // instance of it.
        requestStaticInjection(RecordingSerializer.class);
    }
}
