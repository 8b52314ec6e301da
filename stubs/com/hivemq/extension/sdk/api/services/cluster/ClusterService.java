/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Lets an extension take part in the discovery of cluster nodes.
 */
public interface ClusterService {

    void addDiscoveryCallback(@NotNull ClusterDiscoveryCallback clusterDiscoveryCallback);

    void removeDiscoveryCallback(@NotNull ClusterDiscoveryCallback clusterDiscoveryCallback);
}
