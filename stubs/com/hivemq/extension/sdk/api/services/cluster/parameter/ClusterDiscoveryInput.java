/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * What a discovery callback is told about this node.
 */
public interface ClusterDiscoveryInput {

    @NotNull ClusterNodeAddress getOwnAddress();

    @NotNull String getOwnClusterId();

    /**
     * In seconds.
     */
    int getReloadInterval();
}
