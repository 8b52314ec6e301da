/*
 * Answers a license check request from another node at once with an empty response. Separately, it
 * fetches license information from the node data provider and writes the recomputed total,
 * available and assigned CPU counts back through updateCpus. The outcome of the fetch never
 * reaches the requester. A null result changes nothing, and a failure is recorded and logged.
 */
package license;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.dispatch.RequestHandler;

import errors.ErrorReporter;

import java.util.Map;

import licenseinfo.LicenseInfoUtils;

import app.license.request.LicenseCheckRequest;
import nodes.NodePage;

import app.license.NodeDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import messaging.RequestResponse;

@LazySingleton
public class LicenseCheckRequestHandler implements RequestHandler<LicenseCheckRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseCheckRequestHandler.class);

    private final @NotNull NodeDataProvider licenseInfoProvider;

    @Inject
    public LicenseCheckRequestHandler(final @NotNull NodeDataProvider licenseInfoProvider) {
        this.licenseInfoProvider = licenseInfoProvider;
    }

    @Override
    public void handle(
            final @NotNull LicenseCheckRequest request,
            final @NotNull RequestResponse response,
            final @NotNull String fromNodeId) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNodeId, "Sender must not be null");

        LOG.trace("Received license check request from {}.", fromNodeId);

        final ListenableFuture<Map<String, NodePage>> future = licenseInfoProvider.fetchLicenseInformation();

        Futures.addCallback(future, new FutureCallback<Map<String, NodePage>>() {
            @Override
            public void onSuccess(final @Nullable Map<String, NodePage> licenseInformation) {
                // A null result leaves the stored CPU counts unchanged.
                if (licenseInformation == null) {
                    return;
                }
                // All three counts are derived from the same fetched map, so they describe one
                // consistent snapshot.
                final int allCpus = LicenseInfoUtils.getAllCpus(licenseInformation);
                final int availableCpus = LicenseInfoUtils.getAvailableCpus(licenseInformation);
                final int assignedCpus = LicenseInfoUtils.getAssignedCpus(licenseInformation);

                licenseInfoProvider.updateCpus(allCpus, availableCpus, assignedCpus);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                ErrorReporter.record(t);
                LOG.error("Not able to fetch license information from all nodes", t);
            }
        }, MoreExecutors.directExecutor());

        // With the direct executor, an already-completed fetch runs its callback before this reply
        // is sent; otherwise the reply goes out first.
        response.sendEmptyResponse();
    }
}
