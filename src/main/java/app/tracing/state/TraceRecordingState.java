package app.tracing.state;

import annotations.NotNull;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;

/**
 * The state of a trace recording as the control center shows it: an icon with a description in the
 * recordings table, the display name on the detail view.
 */
public enum TraceRecordingState {

    WAITING("Waiting", "The recording waits for its start time", VaadinIcons.CLOCK),
    RUNNING("Running", "The recording is running", VaadinIcons.PLAY_CIRCLE),
    FINISHED("Finished", "The recording is finished", VaadinIcons.CHECK_CIRCLE),
    ABORTED("Aborted", "The recording was aborted", VaadinIcons.CLOSE_CIRCLE);

    private final @NotNull String displayName;
    private final @NotNull String description;
    private final @NotNull Resource icon;

    TraceRecordingState(final @NotNull String displayName, final @NotNull String description, final @NotNull Resource icon) {
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
    }

    public @NotNull String getDisplayName() {
        return displayName;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @NotNull Resource getIcon() {
        return icon;
    }
}
