package sender;

import request.Request;
import request.RequestFuture;

/**
 * Sends a request to one node of the cluster.
 */
public interface MessageSender {

    /**
     * @param request the request
     * @param node    the id of the node to send it to
     * @param type    the type of the answer
     * @return the future of the answer
     */
    <S, Q extends Request> RequestFuture<S, Q> send(Q request, String node, Class<S> type);
}
