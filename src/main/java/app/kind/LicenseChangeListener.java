package app.kind;

import annotations.NotNull;

import com.google.common.annotations.VisibleForTesting;

import nodedata.NodeDataEvent;
import app.license.NodeDataProvider;

import nodestatus.NodeStatus;

import statusprovider.NodeStatusProvider;

@VisibleForTesting
public class LicenseChangeListener implements NodeStatusProvider.LicenseListener {

    @NotNull
    private final NodeDataProvider eventPublisher;

    LicenseChangeListener(@NotNull final NodeDataProvider eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Only the new status is published. oldLicense is not used.
     */
    @Override
    public void licenseChanged(@NotNull final NodeStatus oldLicense, @NotNull final NodeStatus newLicense) {
        this.eventPublisher.publish(newLicense, NodeDataEvent.LICENSE_CHANGED);
    }
}
