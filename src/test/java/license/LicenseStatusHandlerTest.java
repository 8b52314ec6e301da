/*
 * Drives LicenseStatusHandler directly with a licence request from the node named JOINING and
 * decodes its single reply. The handler gets the licence pages of all nodes from a Pages provider,
 * and the decoded CheckResult says whether the licence is accepted and, if not, why. Trial,
 * single, cluster and CPU licences are each covered by choosing which pages the cluster reports. A
 * refusal still comes back as an OK reply, only with an unsuccessful result.
 */
package license;

import app.kind.CheckResult;
import app.license.MessageSink;
import app.license.NodeDataProvider;
import app.license.request.LicenseStatusRequest;
import channel.KryoCodec;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import messaging.MessageStatus;
import messaging.RequestResponse;
import nodes.NodePage;
import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.junit.jupiter.api.Test;
import status.NodeStatus;
import text.ClientRegistry;
import types.LicenseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A node sends its licence page; the answer depends on its licence type and the pages of all nodes.
 */
class LicenseStatusHandlerTest {

    private static final String JOINING = "joining";
    private static final String RUNNING = "running";

    /**
     * The licence pages of the cluster as given, and the CPU updates asked for.
     */
    private static class Pages implements NodeDataProvider {
        /**
         * The map of node id to page is returned unchanged from fetchAll.
         */
        final Map<String, NodePage> pages;
        /**
         * The value of each checkLimits call, in call order.
         */
        final List<Integer> cpuUpdates = new ArrayList<>();

        Pages(final Map<String, NodePage> pages) {
            this.pages = pages;
        }

        @Override
        public ListenableFuture<Map<String, NodePage>> fetchAll() {
            // An already completed future, so the handler has the pages without waiting.
            return Futures.immediateFuture(pages);
        }

        @Override
        public ListenableFuture<Void> checkLimits(final int value, final int limit, final int warningLimit) {
            // Only the value is kept. The limits are ignored, and the call always completes at
            // once.
            cpuUpdates.add(value);
            return Futures.immediateFuture(null);
        }

        @Override
        public void sendMessage(final NodeStatus node, final MessageSink sink) {
        }

        @Override
        public void reportWarning() {
        }
    }

    private static NodePage page(final NodeStatus license, final int cpus) {
        // Every page carries the same version string, so cases differ only in licence and CPU
        // count.
        return new NodePage(license, cpus, "4.2.2");
    }

    private static CheckResult check(final Pages cluster, final NodePage sent) {
        final List<byte[]> replies = new ArrayList<>();
        // Captures what the handler sends as an object, which is cast to the encoded bytes. The
        // Message overload does nothing.
        final RequestResponse response = new RequestResponse(new Response() {
            @Override
            public void send(final Object reply, final boolean isException) {
                replies.add((byte[]) reply);
            }

            @Override
            public void send(final Message reply, final boolean isException) {
            }
        });
        // JOINING is passed as the sender, so the handler compares against the cluster's entry
        // under that id.
        new LicenseStatusHandler(cluster).handle(new LicenseStatusRequest(sent, MessageSink.CHECK), response, JOINING);
        // Exactly one reply per request.
        assertEquals(1, replies.size());
        final KryoCodec.Reply reply = KryoCodec.decodeReply(replies.get(0));
        // A refusal comes back with status OK and an unsuccessful CheckResult, not as an error
        // status.
        assertEquals(MessageStatus.OK, reply.status);
        return (CheckResult) reply.result;
    }

    @Test
    void trial_passes_only_while_the_cluster_sees_the_node_as_trial() {
        final NodePage trial = page(NodeStatus.TRIAL, 4);
        assertTrue(check(new Pages(ImmutableMap.of(JOINING, trial, RUNNING, trial)), trial).isSuccess());

        final NodePage single = page(new NodeStatus(LicenseType.SINGLE, "a", 0), 4);
        // The sent page says trial, but the cluster holds a single-licence page for JOINING, so
        // the request is refused with NOT_TRIAL_MESSAGE.
        final CheckResult refused = check(new Pages(ImmutableMap.of(JOINING, single, RUNNING, trial)), trial);
        assertFalse(refused.isSuccess());
        assertEquals(ClientRegistry.NOT_TRIAL_MESSAGE, refused.getReason());
    }

    @Test
    void single_licence_is_refused_without_id_or_when_another_node_uses_it() {
        final NodePage single = page(new NodeStatus(LicenseType.SINGLE, "a", 0), 4);
        final NodePage other = page(new NodeStatus(LicenseType.SINGLE, "b", 0), 4);
        // Two single licences with different ids, a and b, are both accepted.
        assertTrue(check(new Pages(ImmutableMap.of(JOINING, single, RUNNING, other)), single).isSuccess());

        // RUNNING holds the same id a as the sender, so the request is refused as already in use.
        final CheckResult inUse = check(new Pages(ImmutableMap.of(JOINING, single, RUNNING, single)), single);
        assertEquals(ClientRegistry.ID_IN_USE_MESSAGE, inUse.getReason());

        // A single licence with a null id is refused as missing its id.
        final NodePage noId = page(new NodeStatus(LicenseType.SINGLE, null, 0), 4);
        final CheckResult missing = check(new Pages(ImmutableMap.of(JOINING, noId, RUNNING, other)), noId);
        assertFalse(missing.isSuccess());
        assertEquals(ClientRegistry.MISSING_ID_MESSAGE, missing.getReason());
    }

    @Test
    void cluster_licence_passes_without_looking_at_the_pages() {
        final NodePage cluster = page(new NodeStatus(LicenseType.CLUSTER, "c", 0), 4);
        // The pages hold no entry for JOINING at all, and the only other node is on trial, yet the
        // cluster licence is still accepted.
        assertTrue(check(new Pages(ImmutableMap.of(RUNNING, page(NodeStatus.TRIAL, 4))), cluster).isSuccess());
    }

    @Test
    void cpu_licence_updates_the_cpus_within_the_assigned_ones_and_is_refused_above() {
        // This licence assigns 4 CPUs and its page reports 2. The other node's licence assigns 8.
        final NodePage cpu = page(new NodeStatus(LicenseType.CPU, "c", 4), 2);
        final NodePage big = page(new NodeStatus(LicenseType.CPU, "d", 8), 2);
        final Pages within = new Pages(ImmutableMap.of(JOINING, cpu, RUNNING, big));
        assertTrue(check(within, cpu).isSuccess());
        // One checkLimits call, with the value 6.
        assertEquals(List.of(6), within.cpuUpdates);

        // Here the cluster's page for JOINING reports 16 CPUs against the 4 assigned, so the
        // request is refused and checkLimits is never called.
        final Pages above = new Pages(ImmutableMap.of(JOINING, page(new NodeStatus(LicenseType.CPU, "c", 4), 16), RUNNING, big));
        final CheckResult refused = check(above, cpu);
        assertFalse(refused.isSuccess());
        assertTrue(above.cpuUpdates.isEmpty());
    }
}
