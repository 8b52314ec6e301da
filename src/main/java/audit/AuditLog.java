package audit;

import annotations.NotNull;
import annotations.Nullable;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * The control center's audit log: who did what, from which address. Entries go to the
 * {@code control-center-audit} logger. Without a username the one stored in the UI's session under
 * {@link #USERNAME_ATTRIBUTE} at login is used.
 */
public final class AuditLog {

    public static final @NotNull String USERNAME_ATTRIBUTE = "username";

    private static final Logger log = LoggerFactory.getLogger("control-center-audit");

    private AuditLog() {
    }

    public static void log(final @NotNull String username, final @Nullable UI ui, final @NotNull String message) {
        log.info("user \"{}\" ({}): {}", username, address(ui), message);
    }

    public static void log(final @Nullable UI ui, final @NotNull String format, final @NotNull Object... arguments) {
        log(username(ui), ui, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    public static void logFormatted(final @Nullable UI ui, final @NotNull String format, final @NotNull Object... arguments) {
        log(ui, format, arguments);
    }

    /**
     * Copies the text to the browser's clipboard and records it.
     */
    public static void copyToClipboard(final @NotNull UI ui, final @NotNull String text) {
        JavaScript.getCurrent().execute("navigator.clipboard.writeText(" + elemental.json.impl.JsonUtil.quote(text) + ")");
        log(ui, "Copied \"{}\" to clipboard", text);
    }

    private static @NotNull String username(final @Nullable UI ui) {
        final VaadinSession session = ui == null ? null : ui.getSession();
        final Object username = session == null ? null : session.getAttribute(USERNAME_ATTRIBUTE);
        return username == null ? "" : username.toString();
    }

    private static @NotNull String address(final @Nullable UI ui) {
        // the page of a UI whose session is gone (destroyed) has no browser to ask
        return ui == null || ui.getSession() == null || ui.getPage() == null || ui.getPage().getWebBrowser() == null ?
                "unknown address" : String.valueOf(ui.getPage().getWebBrowser().getAddress());
    }
}
