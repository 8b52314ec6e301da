/*
 * Maps each QoS level to its protocol number 0, 1 or 2, and looks up a level from such a number.
 */
package mqtt;

/**
 * The quality of service level of an MQTT message, with its protocol number.
 */
public enum Qos {
    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    private final int value;

    Qos(final int value) {
        this.value = value;
    }

    /**
     * This getter and the four below it all return the same stored number.
     */
    public int getValue() {
        return value;
    }

    public int getCode() {
        return value;
    }

    public int getQosNumber() {
        return value;
    }

    public int getLevel() {
        return value;
    }

    public int getQos() {
        return value;
    }

    /**
     * Searches the three levels in turn. Any other number, such as 3 or -1, throws
     * IllegalArgumentException. fromCode and fromNumber only delegate here.
     */
    public static Qos fromValue(final int value) {
        for (final Qos qos : values()) {
            if (qos.value == value) {
                return qos;
            }
        }
        throw new IllegalArgumentException("No Qos for value " + value);
    }

    public static Qos fromCode(final int code) {
        return fromValue(code);
    }

    public static Qos fromNumber(final int number) {
        return fromValue(number);
    }
}
