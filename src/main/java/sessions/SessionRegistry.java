package sessions;

import annotations.NotNull;

import com.vaadin.shared.Registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The logged-in control center sessions by session id, each with the registration of its
 * timeout listener.
 */
public final class SessionRegistry {

    private static final @NotNull Map<String, Registration> sessions = new ConcurrentHashMap<>();

    private SessionRegistry() {
    }

    public static void register(final @NotNull String sessionId, final @NotNull Registration destroyListener) {
        sessions.put(sessionId, destroyListener);
    }

    /**
     * Removes the session's timeout listener.
     */
    public static void unregister(final @NotNull String sessionId) {
        final Registration destroyListener = sessions.remove(sessionId);
        if (destroyListener != null) {
            destroyListener.remove();
        }
    }
}
