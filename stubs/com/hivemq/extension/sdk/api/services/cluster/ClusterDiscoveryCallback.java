/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;

/**
 * Supplies the addresses of cluster nodes: once on init, then on every reload, until destroy.
 */
public interface ClusterDiscoveryCallback {

    void init(@NotNull ClusterDiscoveryInput input, @NotNull ClusterDiscoveryOutput output);

    void reload(@NotNull ClusterDiscoveryInput input, @NotNull ClusterDiscoveryOutput output);

    void destroy(@NotNull ClusterDiscoveryInput input);
}
