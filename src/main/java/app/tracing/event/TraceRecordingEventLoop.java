package app.tracing.event;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import eventqueue.EventQueue;
import futures.FutureFactory;
import app.tracing.recording.TraceRecording;
import tracing.RecordingRegistry;
import futures.FutureUtils;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main Event Loop that receives all {@link TraceEvent}s passed to the {@link EventQueue}. Every packet event
 * includes the necessary context {@link tracing.RecordingListener.ListenerStage} so the corresponding recording can
 * write the message to its trace log file.
 * <p>
 * The Event Loop catches all exceptions so a single TraceRecording can't kill this thread.
 */
public class TraceRecordingEventLoop implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingEventLoop.class);


    private final EventQueue<TraceEvent> queue;
    private final RecordingRegistry registry;
    //The internal future
    private final SettableFuture<Void> shutdownFuture = SettableFuture.create();
    private final FutureFactory notifier;
    private volatile boolean stopRequested;

    public TraceRecordingEventLoop(@NotNull final EventQueue<TraceEvent> queue,
                                   @NotNull final RecordingRegistry registry,
                                   @NotNull final FutureFactory notifier) {
        checkNotNull(queue);
        checkNotNull(registry);
        checkNotNull(notifier);
        this.queue = queue;
        this.registry = registry;
        this.notifier = notifier;
    }

    /**
     * Ends on a StopEvent or an interrupt; a runtime exception from a single event is logged and the
     * loop continues. On every path the shutdown future is set afterwards, so callers of stop() are released.
     */
    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until an event arrives. Interrupting the waiting thread ends the loop
                // through the InterruptedException branch.
                final TraceEvent event = queue.take();

                try {
                    if (event instanceof StopEvent) {
                        LOG.debug("Stopped Trace Recording Event Loop gracefully");
                        break;
                    } else if (event instanceof RecordingsEvent) {
                        // Each recording whose end time has passed is stopped, which closes its trace
                        // file.
                        final ImmutableList<TraceRecording> recordings = ((RecordingsEvent) event).getRecordings();
                        for (final TraceRecording recording : recordings) {
                            recording.stop();
                        }
                    } else {
                        for (final TraceRecording recording : registry.getActiveRecordings()) {
                            // isActive is evaluated first and may queue an expired recording. Only a
                            // PublishEvent reaches onPacket; other event types are ignored.
                            if (isActive(recording) && event instanceof PublishEvent) {
                                final PublishEvent publishEvent = (PublishEvent) event;
                                recording.onPacket(publishEvent.getPublish(), publishEvent.getPacket(), publishEvent.getContext());
                            }
                        }
                    }
                } catch (final RuntimeException e) {
                    LOG.error("An error occurred while handling an event in the Trace Recording Event Loop.");
                    LOG.error("Reason", e);
                }
            }
        } catch (final InterruptedException e) {
            LOG.debug("Interrupted Trace Recording Event Loop");
            LOG.trace("Reason:", e);

        } catch (final Exception e) {
            LOG.error("An error occurred in the Trace Recording Event Loop.");
            LOG.error("Reason", e);
        }

        // Reached on every exit path, including errors, so the future returned by stop() always
        // completes.
        shutdownFuture.set(null);
        LOG.debug("The Event Loop for Trace Recordings is shutting down and is not available anymore");
    }

    /**
     * Request a stop of the currently running event loop.
     *
     * @return A future that is eagerly set after the loop was stopped.
     */
    public ListenableFuture<Void> stop() {
        // The stop request goes through the queue, so events queued before it are still handled
        // first.
        stopRequested = true;
        queue.add(new StopEvent(shutdownFuture));
        return shutdownFuture;
    }

    /**
     * Check if the current recording has ended and if so request its stop.
     *
     * @param recording to be checked if it is active
     * @return state indicating if the trace recording is active
     */
    @VisibleForTesting
    boolean isActive(final TraceRecording recording) {
        // Has a side effect: once the end time has passed and the recording isn't stopped, a
        // RecordingsEvent for it is queued. Example: start 10:00, end 11:00. At 11:05 it returns
        // false and queues the event. At 09:50 it returns false and queues nothing.
        final LocalDateTime startTime = recording.getClientConfig().getStartTime();

        if (startTime.isAfter(LocalDateTime.now())) {
            return false;
        }

        final LocalDateTime endTime = recording.getClientConfig().getEndTime();

        if (endTime.isBefore(LocalDateTime.now())) {
            if (!recording.isStopped()) {
                try {
                    queue.offer(new RecordingsEvent(recording));
                } catch (final EventQueue.QueueFullException e) {
                    LOG.warn("Can't stop Trace Recording {} because of a full Trace Recording Event Loop Queue. Aborting all recordings",
                            recording.getClientConfig().getName());
                    // A full queue aborts every recording. Pending events are discarded (a requested
                    // stop is queued again), all recordings are aborted, and this thread waits for
                    // the notifier before continuing.
                    queue.clear();
                    if (stopRequested) {
                        queue.add(new StopEvent(shutdownFuture));
                    }
                    registry.abortAll();
                    //block this thread until the notification is done
                    FutureUtils.awaitFuture(notifier.create());
                }
            }
            return false;
        } else {
            return true;
        }
    }
}
