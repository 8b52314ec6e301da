/*
 * Adds nothing to ListenerConfig but its type. Since equality compares classes, it never equals a
 * ListenerConfig or a WebsocketListenerConfig with the same values.
 */
package listener;

import annotations.NotNull;
import annotations.Nullable;

/**
 * A listener that carries MQTT over websockets secured with TLS.
 */
public class SubscriptionProvider extends ListenerConfig {

    public SubscriptionProvider(final @NotNull String host,
                                final int port,
                                final @NotNull String scheme,
                                final @NotNull String protocol,
                                final @Nullable ThrottlingProperties throttlingProperties) {
        super(host, port, scheme, protocol, throttlingProperties);
    }
}
