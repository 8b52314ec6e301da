/*
 * Answers another node's licence information request. Each call checks that its arguments are not
 * null, logs the sender at trace level, and sends back one page built from this node's current
 * status and its backup directories. Both sources are supplied by Guice constructor injection.
 */
package license;

import annotations.NotNull;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.dispatch.RequestHandler;
import app.license.request.LicenseInfoRequest;

import directories.BackupDirectories;

import messaging.RequestResponse;

import nodes.NodePageFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import statusprovider.NodeStatusProvider;

/**
 * Answers a licence information request with this node's licence page.
 */
@LazySingleton
public class LicenseInfoHandler implements RequestHandler<LicenseInfoRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseInfoHandler.class);

    private final @NotNull NodeStatusProvider statusProvider;
    private final @NotNull BackupDirectories directories;

    @Inject
    public LicenseInfoHandler(final @NotNull NodeStatusProvider statusProvider, final @NotNull BackupDirectories directories) {
        this.statusProvider = statusProvider;
        this.directories = directories;
    }

    @Override
    public void handle(
            final @NotNull LicenseInfoRequest request,
            final @NotNull RequestResponse response,
            final @NotNull String fromNodeId) {

        // Each check throws a NullPointerException with its message before anything is sent, so a
        // null argument ends the call without a reply.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNodeId, "Sender must not be null");

        LOG.trace("Received license information request from {}.", fromNodeId);
        // The status is read fresh on every request rather than kept in a field, so each answer
        // reflects the node at the time it is asked.
        response.sendResponse(NodePageFactory.create(statusProvider.getStatus(), directories));
    }
}
