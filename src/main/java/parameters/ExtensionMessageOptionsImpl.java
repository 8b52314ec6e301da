package parameters;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The node's own message options: the broadcast mode and a copy of the given string options. It is
 * sent along with the message to the other nodes.
 */
public class ExtensionMessageOptionsImpl implements ExtensionMessageOptions {

    private final @NotNull BroadcastMode broadcastMode;
    private final @NotNull HashMap<String, String> options;

    public ExtensionMessageOptionsImpl(final @NotNull BroadcastMode broadcastMode, final @NotNull Map<String, String> options) {
        this.broadcastMode = broadcastMode;
        this.options = new HashMap<>(options);
    }

    @Override
    public @NotNull BroadcastMode getBroadcastMode() {
        return broadcastMode;
    }

    @Override
    public @NotNull Map<String, String> get() {
        return Collections.unmodifiableMap(options);
    }
}
