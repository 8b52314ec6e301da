/*
 * Implements the license listener of the node status provider by forwarding each license change to
 * the node data provider as a LICENSE_CHANGED message that carries the new status; the previous
 * status is not used.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.annotations.VisibleForTesting;

import app.license.MessageSink;
import app.license.NodeDataProvider;

import status.NodeStatus;

import statusprovider.NodeStatusProvider;

@VisibleForTesting
public class LicenseChangeListener implements NodeStatusProvider.LicenseListener {

    @NotNull
    private final NodeDataProvider eventPublisher;

    LicenseChangeListener(@NotNull final NodeDataProvider eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void licenseChanged(@NotNull final NodeStatus oldLicense, @NotNull final NodeStatus newLicense) {
        this.eventPublisher.sendMessage(newLicense, MessageSink.LICENSE_CHANGED);
    }
}
