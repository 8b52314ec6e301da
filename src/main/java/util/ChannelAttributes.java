package util;

import annotations.NotNull;
import annotations.Nullable;

import options.Option;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Reads the connection info that the listener stores on a client's channel.
 */
public final class ChannelAttributes {

    public static final AttributeKey<Option> CONNECTION_INFO = AttributeKey.valueOf("Connection.Info");

    private ChannelAttributes() {
    }

    @Nullable
    public static Option getConnectionInfo(@NotNull final Channel channel) {
        return channel.attr(CONNECTION_INFO).get();
    }
}
