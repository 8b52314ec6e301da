/*
 * Lists the kinds of subscriber a lookup can return, each with its integer wire code, and maps a
 * code back to its constant.
 */
package tree;

/**
 * Which subscribers a topic tree lookup returns, with its wire code.
 */
public enum SubscriberFilter {
    ALL(0),
    SHARED(1),
    INDIVIDUAL(2);

    private final int code;

    SubscriberFilter(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order; for example, code 2 returns INDIVIDUAL, while an
     * unknown code such as 3 throws IllegalArgumentException.
     */
    public static SubscriberFilter fromCode(final int code) {
        for (final SubscriberFilter filter : values()) {
            if (filter.code == code) {
                return filter;
            }
        }
        throw new IllegalArgumentException("No SubscriberFilter for code " + code);
    }
}
