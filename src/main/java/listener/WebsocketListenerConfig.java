/*
 * Adds nothing to ListenerConfig but its type. Since equality compares classes, it never equals a
 * ListenerConfig or a SubscriptionProvider with the same values.
 */
package listener;

import annotations.NotNull;
import annotations.Nullable;

/**
 * A listener that carries MQTT over websockets.
 */
public class WebsocketListenerConfig extends ListenerConfig {

    public WebsocketListenerConfig(final @NotNull String host,
                                   final int port,
                                   final @NotNull String scheme,
                                   final @NotNull String protocol,
                                   final @Nullable ThrottlingProperties throttlingProperties) {
        super(host, port, scheme, protocol, throttlingProperties);
    }
}
