package delivery;

/**
 * The outcome of a publish to one client on the node that holds its session.
 */
public enum ClientPublishResult {
    DELIVERED,
    NOT_CONNECTED,
    FAILED,
    IN_PROGRESS
}
