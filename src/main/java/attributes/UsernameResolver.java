package attributes;

import annotations.NotNull;

import com.google.common.base.Optional;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Reads the user name a client connected with from its channel.
 */
public final class UsernameResolver {

    public static final AttributeKey<String> USERNAME = AttributeKey.valueOf("Username");

    private UsernameResolver() {
    }

    @NotNull
    public static Optional<String> resolve(@NotNull final Channel channel) {
        return Optional.fromNullable(channel.attr(USERNAME).get());
    }
}
