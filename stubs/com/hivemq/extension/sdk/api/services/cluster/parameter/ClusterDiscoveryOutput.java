/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * What a discovery callback reports: the nodes it knows and when it wants to be asked again.
 */
public interface ClusterDiscoveryOutput {

    void provideCurrentNodes(@NotNull List<ClusterNodeAddress> nodeAddresses);

    /**
     * In seconds.
     */
    void setReloadInterval(int reloadInterval);
}
