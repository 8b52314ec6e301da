/*
 * Maps each payload format indicator to its numeric code and back.
 */
package metadata;

/**
 * The payload format indicator of a message, with its protocol code.
 */
public enum Headers {
    UNSPECIFIED(0),
    UTF_8(1);

    private final int code;

    Headers(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same code as getCode.
     */
    public int getValue() {
        return code;
    }

    public static Headers fromCode(final int code) {
        for (final Headers headers : values()) {
            if (headers.code == code) {
                return headers;
            }
        }
        // Any code other than 0 or 1, for example 2, throws.
        throw new IllegalArgumentException("No Headers for code " + code);
    }
}
