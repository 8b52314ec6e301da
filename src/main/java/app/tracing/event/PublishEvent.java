/*
 * Immutable trace event that bundles a packet with the option it arrived under and the listener
 * stage. The trace event loop passes all three to the onPacket method of each active recording.
 */
package app.tracing.event;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import options.MutableOption;
import packets.Packet;
import tracing.RecordingListener;

/**
 * A {@link TraceEvent} carrying a {@link Packet} together with its context.
 */
public class PublishEvent implements TraceEvent {

    private final MutableOption publish;
    private final Packet packet;
    private final RecordingListener.ListenerStage context;

    public PublishEvent(@NotNull final MutableOption publish,
                        @NotNull final Packet packet,
                        @NotNull final RecordingListener.ListenerStage context) {
        // A null argument fails here with a NullPointerException rather than later inside the
        // event loop.
        checkNotNull(publish);
        checkNotNull(packet);
        checkNotNull(context);
        this.publish = publish;
        this.packet = packet;
        this.context = context;
    }

    public MutableOption getPublish() {
        return publish;
    }

    public Packet getPacket() {
        return packet;
    }

    public RecordingListener.ListenerStage getContext() {
        return context;
    }
}
