package events;

import annotations.NotNull;

import navigation.ViewName;

/**
 * A change of the trace recordings, addressed to a view. A failed change or a silent one makes the
 * views keep what they show.
 */
public class TraceRecordingEvent {

    private final @NotNull ViewName viewName;
    private final boolean failed;
    private final boolean silent;

    public TraceRecordingEvent(final @NotNull ViewName viewName, final boolean failed, final boolean silent) {
        this.viewName = viewName;
        this.failed = failed;
        this.silent = silent;
    }

    public @NotNull ViewName getViewName() {
        return viewName;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isSilent() {
        return silent;
    }
}
