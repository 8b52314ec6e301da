package app.license;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

import nodes.NodePage;

import org.slf4j.LoggerFactory;

import status.NodeStatus;

import java.util.Map;

/**
 * The licence pages of all nodes and the limit events written from them.
 */
public interface NodeDataProvider {

    /**
     * The licence page of every node, by node id.
     */
    @NotNull
    ListenableFuture<Map<String, NodePage>> fetchAll();

    /**
     * Writes a limit event: within the limit, above it up to the warning limit, or above that.
     */
    @NotNull
    ListenableFuture<Void> checkLimits(int value, int limit, int warningLimit);

    /**
     * Sends this node's licence page, with the reason, to the node that checks licences.
     */
    void sendMessage(@NotNull NodeStatus node, @NotNull MessageSink sink);

    void reportWarning();

    @NotNull
    default ListenableFuture<Map<String, NodePage>> fetchLicenseInformation() {
        return fetchAll();
    }

    @NotNull
    default ListenableFuture<Map<String, NodePage>> getNodeData() {
        return fetchAll();
    }

    /**
     * The CPUs in use against those the licences assign; above the assigned ones a warning is
     * written as long as the available ones cover them.
     */
    @NotNull
    default ListenableFuture<Void> updateCpus(final int cpus, final int availableCpus, final int assignedCpus) {
        return checkLimits(cpus, assignedCpus, assignedCpus + availableCpus);
    }

    /**
     * Every node answered and the licence passed.
     */
    default void confirmLicense() {
        LoggerFactory.getLogger(NodeDataProvider.class).debug("Licence confirmed by all nodes");
    }
}
