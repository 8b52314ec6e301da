package connection;

import io.netty.channel.Channel;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;

/**
 * Logs why the node refuses or ends a client connection; the callers close the channel.
 */
@Singleton
public class ConnectionRejector {

    private static final Logger log = LoggerFactory.getLogger(ConnectionRejector.class);

    /**
     * A connection refused before it became an MQTT session.
     */
    public void reject(final @NotNull Channel channel, final @NotNull String reason) {
        log.debug("Connection from {} rejected: {}", channel.remoteAddress(), reason);
    }

    /**
     * A connected client that is disconnected by the node.
     */
    public void disconnect(final @NotNull Channel channel, final @NotNull String reason) {
        log.debug("Client connection {} disconnected: {}", channel.remoteAddress(), reason);
    }
}
