package app.license.request;

import annotations.NotNull;
import annotations.Nullable;

import app.license.MessageSink;
import app.tag.ClusterMessage;

import nodes.NodePage;

/**
 * Sends a node's licence page to another node, which checks it against the licences of all nodes
 * and answers with a {@link app.kind.CheckResult}.
 */
public class LicenseStatusRequest implements ClusterMessage {

    private final @Nullable String nodeId;
    private final @NotNull NodePage page;
    private final @NotNull MessageSink sink;

    public LicenseStatusRequest(@NotNull final NodePage page, @NotNull final MessageSink sink) {
        this(null, page, sink);
    }

    /**
     * @param nodeId the node the page is sent to
     */
    public LicenseStatusRequest(@Nullable final String nodeId, @NotNull final NodePage page, @NotNull final MessageSink sink) {
        this.nodeId = nodeId;
        this.page = page;
        this.sink = sink;
    }

    public @Nullable String getNodeId() {
        return nodeId;
    }

    public @NotNull NodePage getPage() {
        return page;
    }

    public @NotNull MessageSink getSink() {
        return sink;
    }
}
