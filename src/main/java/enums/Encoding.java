/*
 * Maps PUBREL reason codes to and from their wire values. fromValue checks the two constants in
 * order and throws IllegalArgumentException for any other value, such as 0x80.
 */
package enums;

/**
 * The reason code of a PUBREL, with its protocol value.
 */
public enum Encoding {
    SUCCESS(0),
    PACKET_IDENTIFIER_NOT_FOUND(0x92);

    private final int value;

    Encoding(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Encoding fromValue(final int value) {
        for (final Encoding item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        throw new IllegalArgumentException("No Encoding for value " + value);
    }
}
