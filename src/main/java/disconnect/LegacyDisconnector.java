package disconnect;

import annotations.NotNull;
import annotations.Nullable;

import io.netty.channel.Channel;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reason.DisconnectReasonCode;

/**
 * Ends the connection of an MQTT 3 client: MQTT 3 has no DISCONNECT from the server, so the channel
 * is closed.
 */
@Singleton
public class LegacyDisconnector {

    private static final Logger log = LoggerFactory.getLogger(LegacyDisconnector.class);

    public void disconnect(@NotNull final Channel channel,
                           @Nullable final String logMessage,
                           @Nullable final String eventLogMessage,
                           @Nullable final DisconnectReasonCode reasonCode,
                           @Nullable final String reasonString) {
        if (logMessage != null) {
            log.debug(logMessage);
        }
        channel.close();
    }
}
