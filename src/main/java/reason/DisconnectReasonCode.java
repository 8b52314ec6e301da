package reason;

/**
 * MQTT 5 DISCONNECT reason codes used by the node.
 */
public enum DisconnectReasonCode {
    NORMAL_DISCONNECTION(0x00),
    ADMINISTRATIVE_ACTION(0x98);

    private final int code;

    DisconnectReasonCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
