/*
 * Handles another node's licence status request without blocking. It starts an asynchronous fetch
 * of the licence information from the node data provider and passes the result to a
 * LicenseCheckCallback. That callback also gets the sender's page, the response and the sender id.
 * handle itself never touches the response, so any answer comes from the callback.
 */
package license;

import annotations.NotNull;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.dispatch.RequestHandler;
import app.license.NodeDataProvider;
import app.license.request.LicenseStatusRequest;

import messaging.RequestResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the licence page another node sends against the licence pages of all nodes and answers
 * with the {@link app.kind.CheckResult} of its licence type.
 */
@LazySingleton
public class LicenseStatusHandler implements RequestHandler<LicenseStatusRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseStatusHandler.class);

    private final @NotNull NodeDataProvider nodeDataProvider;

    @Inject
    public LicenseStatusHandler(final @NotNull NodeDataProvider nodeDataProvider) {
        this.nodeDataProvider = nodeDataProvider;
    }

    @Override
    public void handle(
            final @NotNull LicenseStatusRequest request,
            final @NotNull RequestResponse response,
            final @NotNull String fromNodeId) {

        // These checks throw NullPointerException with the given message before the fetch starts,
        // so a bad call leaves no pending callback.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNodeId, "Sender must not be null");

        LOG.trace("Received license status ({}) from {}.", request.getSink(), fromNodeId);
        // directExecutor runs the callback on the thread that completes the fetch future, or on
        // this thread if it is already done, so the callback must not block.
        Futures.addCallback(nodeDataProvider.fetchLicenseInformation(),
                new LicenseCheckCallback(nodeDataProvider, request.getPage(), response, fromNodeId),
                MoreExecutors.directExecutor());
    }
}
