package queue;

import annotations.NotNull3;


import request.FlowDescriptor;

/**
 * Tells the node of a client session that messages are available in the client queue.
 */
public class QueueUnregisterRequest implements FlowDescriptor {

    @NotNull3 private final String clientId;

    public QueueUnregisterRequest(
            @NotNull3 final String clientId) {
        this.clientId = clientId;
    }

    @NotNull3
    public String getClientId() {
        return clientId;
    }

    @Override
    @NotNull3
    public String getKey() {
        return clientId;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueUnregisterRequest";
    }
}
