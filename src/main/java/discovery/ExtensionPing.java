package discovery;

import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;
import org.jgroups.Address;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.TCPPING;
import org.jgroups.util.Responses;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The discovery protocol of the cluster stack under extension discovery: a TCPPING whose initial
 * hosts are, at every discovery run (the join's and MERGE3's), the nodes the extensions' discovery
 * callbacks provide. Fetching them waits for a callback and its init, so discovery runs off the
 * caller's thread; a join that finds no node in time starts a cluster of its own, which MERGE3
 * merges later.
 */
public class ExtensionPing extends TCPPING {

    private final Supplier<List<ClusterNodeAddress>> discoveredNodes;

    public ExtensionPing(final Supplier<List<ClusterNodeAddress>> discoveredNodes) {
        this.discoveredNodes = discoveredNodes;
        // the headers of TCPPING, so both ends read them alike
        setId(ClassConfigurator.getProtocolId(TCPPING.class));
        async_discovery = true;
        async_discovery_use_separate_thread_per_request = true;
    }

    @Override
    public void findMembers(final List<Address> members, final boolean initialDiscovery, final Responses responses) {
        final List<InetSocketAddress> hosts = new ArrayList<>();
        for (final ClusterNodeAddress node : discoveredNodes.get()) {
            hosts.add(new InetSocketAddress(node.getHost(), node.getPort()));
        }
        setInitialHosts(hosts);
        super.findMembers(members, initialDiscovery, responses);
    }
}
