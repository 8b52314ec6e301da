/*
 * Wraps an Extra object together with a mutable, nullable expiry interval, and exposes session
 * details through getters that each read a single field of the wrapped object.
 */
package clientsession;

import annotations.Nullable;
import metadata.Headers;
import mqtt.Qos;
import extras.Extra;
import events.EventPayload;

public class SessionInfo {

    private final Extra session;
    /**
     * Null when none was given to the constructor; setExpiryInterval stores a boxed primitive, so
     * after that call it is never null.
     */
    private Long expiryInterval;

    public SessionInfo(final Extra session, @Nullable final Long expiryInterval) {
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
        return session.getTimestamp();
    }

    public String getClientId() {
        return session.getClientId();
    }

    /**
     * The username is taken from the wrapped object's content type and the password from its
     * correlation data.
     */
    public String getUsername() {
        return session.getContentType();
    }

    public byte[] getPassword() {
        return session.getCorrelationData();
    }

    public Qos getWill() {
        return session.getQos();
    }

    /**
     * Clean start is read from the retain flag, and getSessionExpiry from the delay, independently
     * of the expiryInterval held here.
     */
    public boolean isCleanStart() {
        return session.isRetain();
    }

    public long getSessionExpiry() {
        return session.getDelay();
    }

    public Headers getConnectionInfo() {
        return session.getHeaders();
    }

    public String getWillTopic() {
        return session.getTopic();
    }

    public String getWillMessageTopic() {
        return session.getResponseTopic();
    }

    public byte[] getWillPayload() {
        return session.getPayload();
    }

    public EventPayload getSubscriptions() {
        return session.getEventPayload();
    }

    public void setExpiryInterval(long expiryInterval) {
        this.expiryInterval = expiryInterval;
    }
}
