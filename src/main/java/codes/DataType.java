/*
 * Maps each PUBACK reason code to its numeric protocol value and back. fromValue scans every
 * constant in turn, so 0x87 yields NOT_AUTHORIZED, while a value no constant carries, such as 1,
 * throws IllegalArgumentException.
 */
package codes;

/**
 * The reason code of a PUBACK, with its protocol value.
 */
public enum DataType {
    SUCCESS(0),
    NO_MATCHING_SUBSCRIBERS(0x10),
    UNSPECIFIED_ERROR(0x80),
    IMPLEMENTATION_SPECIFIC_ERROR(0x83),
    NOT_AUTHORIZED(0x87),
    TOPIC_NAME_INVALID(0x90),
    PACKET_IDENTIFIER_IN_USE(0x91),
    QUOTA_EXCEEDED(0x97),
    PAYLOAD_FORMAT_INVALID(0x99);

    private final int value;

    DataType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DataType fromValue(final int value) {
        for (final DataType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        throw new IllegalArgumentException("No DataType for value " + value);
    }
}
