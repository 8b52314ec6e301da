package delivery;

/**
 * The outcome of a publish to one client, with the node that answered for it.
 */
public class PublishResult {

    private final ClientPublishResult status;
    private final String nodeId;

    public PublishResult(final ClientPublishResult status, final String nodeId) {
        this.status = status;
        this.nodeId = nodeId;
    }

    public ClientPublishResult getStatus() {
        return status;
    }

    public String getNodeId() {
        return nodeId;
    }
}
