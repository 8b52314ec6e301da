package packet;

/**
 * The CONNACK return codes of MQTT 3.1.1.
 */
public enum ReturnCode {
    ACCEPTED(0),
    REFUSED_UNACCEPTABLE_PROTOCOL_VERSION(1),
    REFUSED_IDENTIFIER_REJECTED(2),
    REFUSED_SERVER_UNAVAILABLE(3),
    REFUSED_BAD_USERNAME_OR_PASSWORD(4),
    REFUSED_NOT_AUTHORIZED(5);

    private final int code;

    ReturnCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
