package queue;

import annotations.NotNull;


import request.FlowDescriptor;

/**
 * Tells the node of a client session that messages are available in the client queue.
 */
public class QueueUnregisterRequest implements FlowDescriptor {

    @NotNull private final String clientId;

    public QueueUnregisterRequest(
            @NotNull final String clientId) {
        this.clientId = clientId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @Override
    @NotNull
    public String getKey() {
        return clientId;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueUnregisterRequest";
    }
}
