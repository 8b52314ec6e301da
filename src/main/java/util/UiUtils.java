package util;

import annotations.NotNull;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Conversions between the local date-times shown in the control center and epoch milliseconds,
 * in the zone of this node; the page's leave warning; sizes as people read them.
 */
public final class UiUtils {

    private UiUtils() {
    }

    public static long toEpochMillis(final LocalDateTime dateTime) {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static LocalDateTime fromEpochMillis(final long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }

    /**
     * Sets the body of the page's {@code onbeforeunload} handler: "return false;" makes the browser
     * ask before the page is left (unsaved input, a running download), "return;" lets it go.
     */
    public static void executeScript(final @NotNull UI ui, final @NotNull String body) {
        execute(ui, "window.onbeforeunload = function() { " + body + " };");
    }

    /**
     * Removes the page's leave warning.
     */
    public static void clearScript(final @NotNull UI ui) {
        execute(ui, "window.onbeforeunload = null;");
    }

    /**
     * Runs at once where the caller holds the UI's session, else as soon as the session is free.
     */
    private static void execute(final @NotNull UI ui, final @NotNull String script) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        if (session.hasLock()) {
            ui.getPage().getJavaScript().execute(script);
        } else {
            ui.access(() -> ui.getPage().getJavaScript().execute(script));
        }
    }

    /**
     * A byte count in B, KB, MB or GB (1024 steps), e.g. 1536 gives "1.5 KB".
     */
    public static @NotNull String formatSize(final long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.ROOT, "%.1f %s", size, units[unit]);
    }

    public static @NotNull String formatBytes(final long bytes) {
        return formatSize(bytes);
    }

    public static LocalDateTime toLocalDateTime(final long epochMillis) {
        return fromEpochMillis(epochMillis);
    }

    public static LocalDateTime toDateTime(final long epochMillis) {
        return fromEpochMillis(epochMillis);
    }

    public static long toTimestamp(final LocalDateTime dateTime) {
        return toEpochMillis(dateTime);
    }

    /**
     * Epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the zone of this node.
     */
    public static @NotNull String formatDate(final long epochMillis) {
        return fromEpochMillis(epochMillis).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Sends the whole UI to the browser again with the next response or push.
     */
    public static void refreshUi(final @NotNull UI ui) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        if (session.hasLock()) {
            ui.markAsDirtyRecursive();
        } else {
            ui.access(ui::markAsDirtyRecursive);
        }
    }

    /**
     * Lets the browser ask for changes every second, for work (an upload, a restore) whose end
     * arrives outside a request.
     */
    public static void enablePolling(final @NotNull UI ui) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        if (session.hasLock()) {
            ui.setPollInterval(1000);
        } else {
            ui.access(() -> ui.setPollInterval(1000));
        }
    }
}
