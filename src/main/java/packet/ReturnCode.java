package packet;

/**
 * The CONNACK return codes of MQTT 3.1.1, each with the reason code MQTT 5 has for it.
 */
public enum ReturnCode {
    ACCEPTED(0, 0),
    REFUSED_UNACCEPTABLE_PROTOCOL_VERSION(1, 0x84),
    REFUSED_IDENTIFIER_REJECTED(2, 0x85),
    REFUSED_SERVER_UNAVAILABLE(3, 0x88),
    REFUSED_BAD_USERNAME_OR_PASSWORD(4, 0x86),
    REFUSED_NOT_AUTHORIZED(5, 0x87);

    private final int code;
    private final int mqtt5Code;

    ReturnCode(final int code, final int mqtt5Code) {
        this.code = code;
        this.mqtt5Code = mqtt5Code;
    }

    public int getCode() {
        return code;
    }

    public int getMqtt5Code() {
        return mqtt5Code;
    }
}
