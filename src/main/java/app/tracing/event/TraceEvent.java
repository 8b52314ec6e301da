package app.tracing.event;

/**
 * The marker interface for a {@link TraceEvent} of the tracing infrastructure. Might be a packet or a recording
 * lifecycle change.
 */
public interface TraceEvent {
}
