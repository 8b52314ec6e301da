/*
 * Immutable FlowDescriptor holding the details of one client connection: a clean-start flag,
 * client and session ids, a long timestamp and an Extra. Its key is the client id, so every
 * request for the same client id reports the same key.
 */
package app.ext;

import extras.Extra;

import request.FlowDescriptor;

public class ClientConnectedRequest implements FlowDescriptor {

    private final boolean cleanStart;
    private final String clientId;
    private final String sessionId;
    private final long timestamp;
    private final Extra connectionInfo;

    public ClientConnectedRequest(
            final boolean cleanSession,
            final String clientId,
            final String sessionId,
            final long timestamp,
            final Extra connectionInfo) {
        // The constructor parameter named cleanSession is the value stored here and later returned
        // by getCleanStart.
        this.cleanStart = cleanSession;
        this.clientId = clientId;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public String getRequestName() {
        return "ClientConnectedRequest";
    }

    public boolean getCleanStart() {
        return cleanStart;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Extra getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public String getKey() {
        return clientId;
    }
}
