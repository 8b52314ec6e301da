package cluster.channel;

import org.jgroups.JChannel;
import sender.MessageSender;

/**
 * The cluster channel of this node, as the services that send requests see it.
 */
public interface ClusterChannel extends MessageSender {

    String getNodeId();

    JChannel getChannel();
}
