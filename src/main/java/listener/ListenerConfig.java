/*
 * Immutable description of one listener. It holds the bind host and port, the scheme, the protocol
 * and optional throttling properties. Equality and hash cover all five fields, so an instance can
 * serve as a map key. Because equality compares exact classes, subclass instances with the same
 * values stay distinct.
 */
package listener;

import com.google.common.base.Optional;

import java.util.Objects;

import annotations.NotNull;
import annotations.Nullable;

/**
 * An MQTT listener: where it binds, its scheme and protocol, and its CONNECT throttling. Channels
 * of equal configs share one CONNECT throttle.
 */
public class ListenerConfig {

    private final @NotNull String host;
    private final int port;
    private final @NotNull String scheme;
    private final @NotNull String protocol;
    /**
     * Null means no CONNECT throttling for this listener.
     */
    private final @Nullable ThrottlingProperties throttlingProperties;

    public ListenerConfig(final @NotNull String host,
                          final int port,
                          final @NotNull String scheme,
                          final @NotNull String protocol,
                          final @Nullable ThrottlingProperties throttlingProperties) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.protocol = protocol;
        this.throttlingProperties = throttlingProperties;
    }

    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public @NotNull String getScheme() {
        return scheme;
    }

    public @NotNull String getProtocol() {
        return protocol;
    }

    /**
     * Wraps the nullable field in Guava's Optional, so callers check isPresent instead of testing
     * for null.
     */
    public @NotNull Optional<ThrottlingProperties> getThrottlingProperties() {
        return Optional.fromNullable(throttlingProperties);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ListenerConfig that = (ListenerConfig) o;
        // Objects.equals handles absent throttling: two configs without throttling compare equal.
        return port == that.port && host.equals(that.host) && scheme.equals(that.scheme)
                && protocol.equals(that.protocol) && Objects.equals(throttlingProperties, that.throttlingProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, scheme, protocol, throttlingProperties);
    }

    @Override
    public @NotNull String toString() {
        return scheme + "://" + host + ":" + port;
    }
}
