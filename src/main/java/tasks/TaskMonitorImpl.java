package tasks;

import app.config.ConfigDefaults;
import app.config.ConfigReader;
import app.tracing.event.PublishEvent;
import app.tracing.event.TraceEvent;
import app.tracing.event.TraceRecordingEventLoop;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import eventqueue.EventQueue;
import futures.FutureFactory;
import options.MutableOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import packets.Packet;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import supervision.ExecutorQualifier;
import tracing.RecordingListener;
import tracing.RecordingRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.concurrent.TimeUnit;

/**
 * Hands every packet to the trace recording event loop as a {@link PublishEvent}, and runs that
 * loop. Once a second the loop also gets an event without a packet, on which it stops the
 * recordings whose end time has passed, so they end when no packet comes. The loop is stopped when
 * the node stops. One instance serves both of its interfaces.
 */
@Singleton
public class TaskMonitorImpl implements RecordingListener, TaskMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(TaskMonitorImpl.class);
    private static final TraceEvent END_TIME_CHECK = new TraceEvent() {
    };

    private final EventQueue<TraceEvent> queue;
    private final RecordingRegistry registry;
    private final TraceRecordingEventLoop eventLoop;
    private final ShutdownHookRegistry shutdownHooks;
    private final ListeningScheduledExecutorService supervision;
    private Thread thread;

    @Inject
    public TaskMonitorImpl(final ConfigReader config,
                    final RecordingRegistry registry,
                    final FutureFactory notifier,
                    final ShutdownHookRegistry shutdownHooks,
                    @ExecutorQualifier final ListeningScheduledExecutorService supervision) {
        this.queue = new EventQueue<>(config.getInt(ConfigDefaults.TRACE_RECORDING_EVENTLOOP_QUEUE_SIZE));
        this.registry = registry;
        this.shutdownHooks = shutdownHooks;
        this.supervision = supervision;
        this.eventLoop = new TraceRecordingEventLoop(queue, registry, notifier);
    }

    @Override
    public void onPacket(final MutableOption publish, final Packet packet, final ListenerStage context) {
        try {
            queue.offer(new PublishEvent(publish, packet, context));
        } catch (final EventQueue.QueueFullException e) {
            // A recording that misses packets is incomplete: all recordings are aborted, as the
            // event loop does when its queue is full.
            LOG.warn("The Trace Recording Event Loop Queue is full. Aborting all recordings");
            queue.clear();
            registry.abortAll();
        }
    }

    @Override
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(eventLoop, "trace-recording-event-loop");
        thread.setDaemon(true);
        thread.start();
        supervision.scheduleWithFixedDelay(() -> {
            try {
                queue.offer(END_TIME_CHECK);
            } catch (final EventQueue.QueueFullException e) {
                // the queued packets pass the loop first and stop the ended recordings as well
            }
        }, 1, 1, TimeUnit.SECONDS);
        shutdownHooks.register(new ShutdownHook() {
            @Override
            public String name() {
                return "Trace Recording Event Loop";
            }

            @Override
            public Priority priority() {
                return Priority.DOES_NOT_MATTER;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                stop();
            }
        });
    }

    @Override
    public ListenableFuture<Void> stop() {
        return eventLoop.stop();
    }
}
