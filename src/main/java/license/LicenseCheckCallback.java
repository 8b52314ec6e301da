/*
 * Answers a license check request from the license information fetched for all nodes, choosing the
 * check by the type of the license in the LicenseHolder. Each branch sends its own response to the
 * requester. check then confirms the license with the node data provider only when the branch
 * accepted it and the information is complete. CPU licenses also write new CPU counts and answer
 * only once that write finishes. A failed fetch is reported and answered with FAILED.
 */
package license;

import annotations.NotNull;
import annotations.Nullable;

import app.kind.CheckResult;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import errors.ErrorReporter;

import java.util.Map;

import licenseinfo.LicenseInfoUtils;

import licensing.LicenseHolder;
import nodes.NodePage;

import app.license.NodeDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import messaging.MessageStatus;
import messaging.RequestResponse;

import text.ClientRegistry;

import types.LicenseType;

class LicenseCheckCallback implements FutureCallback<Map<String, NodePage>> {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseCheckCallback.class);

    private final @NotNull NodeDataProvider nodeDataProvider;
    private final @NotNull LicenseHolder info;
    private final @NotNull RequestResponse response;
    private final @NotNull String nodeId;

    LicenseCheckCallback(
            final @NotNull NodeDataProvider nodeDataProvider,
            final @NotNull LicenseHolder info,
            final @NotNull RequestResponse response,
            final @NotNull String nodeId) {

        this.nodeDataProvider = nodeDataProvider;
        this.info = info;
        this.response = response;
        this.nodeId = nodeId;
    }

    /**
     * A null map makes checkNotNull throw NullPointerException before any response is sent.
     */
    public void check(final @Nullable Map<String, NodePage> licenseInformation) {

        Preconditions.checkNotNull(licenseInformation, "Information cannot be null");

        final boolean ok;

        switch (info.getLicense().getType()) {
            case TRIAL:
                ok = checkTrialLicense(licenseInformation);
                break;
            case SINGLE:
                ok = checkSingleLicense(licenseInformation);
                break;
            // Cluster licenses are accepted without examining the node information.
            case CLUSTER:
                ok = true;
                response.sendResponse(CheckResult.OK);
                break;
            case CPU:
                ok = checkCpuLicense(licenseInformation);
                break;
            // Any other type is rejected with an "Unknown type" result.
            default:
                ok = false;
                response.sendResponse(new CheckResult(false, "Unknown type"));
                break;
        }

        // For CPU licenses, ok only means the CPU update was started, so confirmation can run
        // before that update completes.
        if (ok && LicenseInfoUtils.isComplete(licenseInformation)) {
            nodeDataProvider.confirmLicense();
        }
    }

    /**
     * The request is this node's current CPUs plus the license's CPU count, compared against the
     * assigned total. For example, 4 current plus 8 licensed gives 12; with 10 assigned the check
     * is rejected, and with 16 assigned it proceeds to the update.
     */
    private boolean checkCpuLicense(final @NotNull Map<String, NodePage> licenseInformation) {

        final int currentCpus = LicenseInfoUtils.getCurrentCpus(licenseInformation, nodeId);
        final int requestedCpusTemp = currentCpus + info.getLicense().getCpuCount();
        final int assignedCpus = LicenseInfoUtils.getAssignedCpus(licenseInformation);
        final int availableCpus = LicenseInfoUtils.getAvailableCpus(licenseInformation);

        if (requestedCpusTemp > assignedCpus) {

            LOG.debug(ClientRegistry.get(ClientRegistry.LIMIT_EXCEEDED_LOG_FORMAT), nodeId, currentCpus, availableCpus,
                    info.getLicense().getCpuCount());

            final String message = String.format(ClientRegistry.get(ClientRegistry.LIMIT_EXCEEDED_MESSAGE_FORMAT),
                    availableCpus, currentCpus, info.getLicense().getCpuCount());

            final CheckResult result =
                    new CheckResult(false, message + ". " +
                            ClientRegistry.get(ClientRegistry.LIMIT_EXCEEDED_HINT));
            response.sendResponse(result);
            return false;
        }

        // Writes the requested, available and assigned counts; the requester is answered only when
        // this write succeeds or fails.
        final ListenableFuture<Void> future =
                nodeDataProvider.updateCpus(requestedCpusTemp, availableCpus, assignedCpus);

        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final @Nullable Void result) {
                response.sendResponse(CheckResult.OK);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {

                ErrorReporter
                        .report(ClientRegistry.get(ClientRegistry.CHECK_NAME) + " check from node \""
                                        + nodeId + "\" failed", t);
                response.sendStatus(MessageStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());

        return true;
    }

    /**
     * Accepts only a license with an id that no other node is currently using.
     */
    private boolean checkSingleLicense(final @NotNull Map<String, NodePage> licenseInformation) {

        final String clientId = info.getLicense().getId();

        if (clientId == null) {
            response.sendResponse(new CheckResult(false, ClientRegistry.get(ClientRegistry.MISSING_ID_MESSAGE)));
            return false;
        }

        if (LicenseInfoUtils.isInUseByOtherNode(clientId, licenseInformation, nodeId)) {
            response.sendResponse(new CheckResult(false, ClientRegistry.get(ClientRegistry.ID_IN_USE_MESSAGE)));
            return false;
        }

        response.sendResponse(CheckResult.OK);
        return true;
    }

    /**
     * Accepts only when the fetched information records a TRIAL license for this node.
     */
    private boolean checkTrialLicense(final @NotNull Map<String, NodePage> licenseInformation) {

        final LicenseType type = LicenseInfoUtils.getLicenseType(licenseInformation, nodeId);

        if (type != LicenseType.TRIAL) {
            response.sendResponse(new CheckResult(false, ClientRegistry.get(ClientRegistry.NOT_TRIAL_MESSAGE)));
            return false;
        }

        response.sendResponse(CheckResult.OK);
        return true;
    }

    /**
     * Runs when fetching the license information fails; the requester gets FAILED and no branch
     * check runs.
     */
    @Override
    public void onFailure(final @NotNull Throwable t) {

        ErrorReporter.report(ClientRegistry.get(ClientRegistry.CHECK_NAME) + " check from node \"" + nodeId
                + "\" failed", t);
        response.sendStatus(MessageStatus.FAILED);
    }

    @Override
    public void onSuccess(final @Nullable Map<String, NodePage> licenseInformation) {
        check(licenseInformation);
    }

}
