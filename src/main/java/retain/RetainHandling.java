/*
 * Maps each retained-message handling choice to its integer protocol code and back.
 */
package retain;

/**
 * When retained messages are sent for a new subscription, with its protocol code.
 */
public enum RetainHandling {
    SEND(0),
    SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST(1),
    DO_NOT_SEND(2);

    private final int code;

    RetainHandling(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Scans all three constants; a code outside 0 to 2, e.g. 3, throws IllegalArgumentException
     * instead of returning null.
     */
    public static RetainHandling fromCode(final int code) {
        for (final RetainHandling handling : values()) {
            if (handling.code == code) {
                return handling;
            }
        }
        throw new IllegalArgumentException("No RetainHandling for code " + code);
    }
}
