package connect;

import annotations.NotNull;
import annotations.Nullable;
import packets.Packet;

/**
 * An MQTT CONNECT as the listener read it.
 */
public class ConnectMessage implements Packet {

    private final @NotNull String clientId;
    private final int protocolVersion;
    private final boolean cleanStart;
    private final int keepAlive;
    private final @Nullable String username;
    private final @Nullable byte[] password;

    public ConnectMessage(final @NotNull String clientId,
                          final int protocolVersion,
                          final boolean cleanStart,
                          final int keepAlive,
                          final @Nullable String username,
                          final @Nullable byte[] password) {
        this.clientId = clientId;
        this.protocolVersion = protocolVersion;
        this.cleanStart = cleanStart;
        this.keepAlive = keepAlive;
        this.username = username;
        this.password = password;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    /**
     * @return the protocol level of the CONNECT: 3 (3.1), 4 (3.1.1) or 5
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable byte[] getPassword() {
        return password;
    }
}
