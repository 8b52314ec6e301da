package attributes;

import annotations.NotNull;

import clientsession.AttributeValue;

import java.util.concurrent.TimeUnit;

/**
 * Decides whether a stored client session has expired: a connected client's session never does; a
 * disconnected one expires once it has been gone longer than its session expiry interval (seconds).
 */
public final class ExpiryChecker {

    /**
     * The MQTT 5 session expiry interval meaning "never expires".
     */
    private static final long NEVER = 0xFFFF_FFFFL;

    private ExpiryChecker() {
    }

    /**
     * @param ageMillis milliseconds since the session was last seen
     */
    public static boolean isExpired(@NotNull final AttributeValue session, final long ageMillis) {
        if (session.isConnected()) {
            return false;
        }
        final long expirySeconds = session.getSessionExpiry();
        if (expirySeconds >= NEVER) {
            return false;
        }
        return ageMillis > TimeUnit.SECONDS.toMillis(expirySeconds);
    }
}
