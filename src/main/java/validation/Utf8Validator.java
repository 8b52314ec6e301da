package validation;

import annotations.NotNull;

/**
 * Checks that a string is well-formed UTF-16 that MQTT allows as a UTF-8 string: no unpaired
 * surrogate and no NUL character; with {@code rejectControlCharacters}, also none of the control
 * characters U+0001..U+001F and U+007F..U+009F.
 */
public final class Utf8Validator {

    private Utf8Validator() {
    }

    public static boolean isValid(final @NotNull String value, final boolean rejectControlCharacters) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\0') {
                return false;
            }
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))) {
                    return false;
                }
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) {
                return false;
            }
            if (rejectControlCharacters && (c <= '\u001F' || (c >= '\u007F' && c <= '\u009F'))) {
                return false;
            }
        }
        return true;
    }
}
