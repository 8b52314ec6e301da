package clientsession;

import annotations.Nullable3;
import metadata.Headers;
import mqtt.Qos;
import sessions.Extra;
import events.EventPayload;

/**
 * Wraps an Extra session and delegates nearly every getter to it. The one exception is a
 * separately held, mutable expiry interval.
 */
public class SessionInfo {

    private final Extra session;
    /**
     * May be null from the constructor. After setExpiryInterval it is always non-null, because the
     * setter takes a primitive long.
     */
    private Long expiryInterval;

    public SessionInfo(final Extra session, @Nullable3 final Long expiryInterval) {
        this.session = session;
        this.expiryInterval = expiryInterval;
    }

    public Extra getSession() {
        return session;
    }

    public Long getExpiryInterval() {
        return expiryInterval;
    }

    public long getConnectTime() {
        return session.getConnectTime();
    }

    public String getClientId() {
        return session.getClientId();
    }

    public String getUsername() {
        return session.getUsername();
    }

    public byte[] getPassword() {
        return session.getPassword();
    }

    public Qos getWill() {
        return session.getWill();
    }

    public boolean isCleanStart() {
        return session.isCleanStart();
    }

    /**
     * Read from the wrapped session, so it is independent of expiryInterval and unaffected by
     * setExpiryInterval.
     */
    public long getSessionExpiry() {
        return session.getSessionExpiry();
    }

    public Headers getConnectionInfo() {
        return session.getConnectionInfo();
    }

    public String getWillTopic() {
        return session.getWillTopic();
    }

    public String getWillMessageTopic() {
        return session.getWillMessageTopic();
    }

    public byte[] getWillPayload() {
        return session.getWillPayload();
    }

    public EventPayload getSubscriptions() {
        return session.getSubscriptions();
    }

    public void setExpiryInterval(long expiryInterval) {
        this.expiryInterval = expiryInterval;
    }
}
