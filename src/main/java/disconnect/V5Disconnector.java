package disconnect;

import annotations.NotNull;
import annotations.Nullable;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reason.DisconnectReasonCode;

/**
 * Ends the connection of an MQTT 5 client: a DISCONNECT with the reason code is sent, then the
 * channel is closed.
 */
@Singleton
public class V5Disconnector {

    private static final Logger log = LoggerFactory.getLogger(V5Disconnector.class);

    public void disconnect(@NotNull final Channel channel,
                           @Nullable final String logMessage,
                           @Nullable final String eventLogMessage,
                           @NotNull final DisconnectReasonCode reasonCode,
                           @Nullable final String reasonString) {
        if (logMessage != null) {
            log.debug(logMessage);
        }
        channel.writeAndFlush(new DisconnectPacket(reasonCode, reasonString)).addListener(ChannelFutureListener.CLOSE);
    }
}
