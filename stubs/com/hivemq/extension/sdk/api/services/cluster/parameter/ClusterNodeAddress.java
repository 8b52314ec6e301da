/*
 * Stand-in for the extension SDK's class of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

/**
 * Host and port of a cluster node's transport.
 */
public class ClusterNodeAddress {

    private final @NotNull String host;
    private final int port;

    public ClusterNodeAddress(final @NotNull String host, final int port) {
        this.host = Objects.requireNonNull(host, "host");
        this.port = port;
    }

    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof ClusterNodeAddress
                && port == ((ClusterNodeAddress) o).port && host.equals(((ClusterNodeAddress) o).host));
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
