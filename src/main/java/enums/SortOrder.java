/*
 * Maps PUBCOMP reason codes to and from their wire values. It has the same two values as Encoding
 * but is a separate type, and fromValue throws IllegalArgumentException for any value not listed.
 */
package enums;

/**
 * The reason code of a PUBCOMP, with its protocol value.
 */
public enum SortOrder {
    SUCCESS(0),
    PACKET_IDENTIFIER_NOT_FOUND(0x92);

    private final int value;

    SortOrder(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SortOrder fromValue(final int value) {
        for (final SortOrder item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        throw new IllegalArgumentException("No SortOrder for value " + value);
    }
}
