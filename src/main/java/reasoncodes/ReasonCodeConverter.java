package reasoncodes;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;

import reason.DisconnectReasonCode;

/**
 * Turns the node's reason codes into the ones extensions see.
 */
public final class ReasonCodeConverter {

    private ReasonCodeConverter() {
    }

    public static @NotNull DisconnectedReasonCode toDisconnectedReasonCode(final @NotNull DisconnectReasonCode reasonCode) {
        return DisconnectedReasonCode.valueOf(reasonCode.name());
    }
}
