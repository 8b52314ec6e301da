package cluster.channel;

import app.response.ClassToken;
import com.google.common.util.concurrent.ListenableFuture;
import org.jgroups.JChannel;
import request.Request;
import sender.MessageSender;

import java.util.List;

/**
 * The cluster channel of this node, as the services that send requests see it.
 */
public interface ClusterChannel extends MessageSender {

    String getNodeId();

    JChannel getChannel();

    /**
     * The ids of the nodes in the current view.
     */
    List<String> getNodes();

    /**
     * Sends the request to every other node (and to this one if includeLocal); the future
     * completes when all have answered.
     */
    <S> ListenableFuture<Void> broadcast(Request request, Class<S> type, ClassToken<S> token, boolean includeLocal);

    /**
     * Like {@link #broadcast}, with the answers of all nodes.
     */
    <S> ListenableFuture<List<S>> broadcastCollecting(Request request, Class<S> type, ClassToken<S> token, boolean includeLocal);
}
