package messages;

import annotations.NotNull;
import annotations.Nullable;

import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;

import java.util.Optional;

/**
 * One node's answer to an extension message, as it travels back to the sender: whether a callback
 * took the message, the answering node and the bytes its callback responded with.
 */
public class InternalMessageResponse implements ExtensionMessageResponse {

    private final boolean successful;
    private final @NotNull String nodeId;
    private final @Nullable byte[] response;

    public InternalMessageResponse(final boolean successful, final @NotNull String nodeId) {
        this(successful, nodeId, null);
    }

    public InternalMessageResponse(final boolean successful, final @NotNull String nodeId, final @Nullable byte[] response) {
        this.successful = successful;
        this.nodeId = nodeId;
        this.response = response;
    }

    @Override
    public @NotNull String getNodeId() {
        return nodeId;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public @NotNull Optional<byte[]> getResponse() {
        return Optional.ofNullable(response);
    }
}
