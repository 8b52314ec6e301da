package messages;

/**
 * Looks up the licence limit texts. The texts are hidden and not part of this code: a lookup
 * returns its key.
 */
public final class Messages {

    public static final String LIMIT_WITHIN = "license.limit.within";
    public static final String LIMIT_WARNING = "license.limit.warning";
    public static final String LIMIT_EXCEEDED = "license.limit.exceeded";
    public static final String UPGRADE_HINT = "license.limit.upgrade-hint";
    public static final String REPORT_WARNING = "license.limit.report-warning";

    private Messages() {
    }

    public static String get(final String key) {
        return key;
    }
}
