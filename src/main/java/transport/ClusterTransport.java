package transport;

import cluster.channel.ClusterChannel;

/**
 * The cluster channel, as the request handlers see it.
 */
public interface ClusterTransport extends ClusterChannel {
}
