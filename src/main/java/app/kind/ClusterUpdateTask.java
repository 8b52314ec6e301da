/*
 * Handles a license status request by falling back to local validation. On timeout, when the
 * target node leaves, or when it reports busy, it builds a node page from the current license
 * status and backup directories and lets the transition service validate it for the request's
 * node.
 */
package app.kind;

import annotations.NotNull;

import app.response.AsyncRequest;

import directories.BackupDirectories;

import nodes.NodePage;
import nodes.NodePageFactory;

import app.license.request.LicenseStatusRequest;

import statusprovider.NodeStatusProvider;

class ClusterUpdateTask extends AsyncRequest<CheckResult, LicenseStatusRequest> {

    @NotNull
    private final NodeStatusProvider licenseProvider;
    @NotNull
    private final BackupDirectories configuration;
    @NotNull
    private final NodeTransition service;

    ClusterUpdateTask(@NotNull final NodeStatusProvider licenseProvider, @NotNull final BackupDirectories configuration,
                      @NotNull final NodeTransition service) {
        this.licenseProvider = licenseProvider;
        this.configuration = configuration;
        this.service = service;
    }

    @Override
    public void onTimeout() {
        refresh();
    }

    @Override
    public void onNodeLeft() {
        refresh();
    }

    @Override
    public void onBusy() {
        refresh();
    }

    private void refresh() {
        final String nodeId = request.getNodeId();
        final NodePage nodeInfo = NodePageFactory.create(this.licenseProvider.getStatus(), this.configuration);
        // setFuture ties this request's result to the validation future, so the request completes
        // when validation does.
        resultFuture.setFuture(service.validate(nodeId, nodeInfo));
    }
}
