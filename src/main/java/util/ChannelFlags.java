package util;

import io.netty.channel.Channel;

/**
 * States of a client channel that the request handlers read.
 */
public final class ChannelFlags {

    private ChannelFlags() {
    }

    /**
     * Publishing to the client is paused while its channel takes no more writes; it goes on when
     * the channel becomes writable again.
     */
    public static boolean isPaused(final Channel channel) {
        return !channel.isWritable();
    }
}
