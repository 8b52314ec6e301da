package text;

/**
 * Looks up the licence check texts. The texts are hidden and not part of this code: a lookup
 * returns its key.
 */
public final class ClientRegistry {

    public static final String CHECK_NAME = "license.check.name";
    public static final String LIMIT_EXCEEDED_LOG_FORMAT = "license.check.cpu.limit-exceeded.log";
    public static final String LIMIT_EXCEEDED_MESSAGE_FORMAT = "license.check.cpu.limit-exceeded.message";
    public static final String LIMIT_EXCEEDED_HINT = "license.check.cpu.limit-exceeded.hint";
    public static final String MISSING_ID_MESSAGE = "license.check.single.missing-id";
    public static final String ID_IN_USE_MESSAGE = "license.check.single.id-in-use";
    public static final String NOT_TRIAL_MESSAGE = "license.check.trial.not-trial";

    private ClientRegistry() {
    }

    public static String get(final String key) {
        return key;
    }
}
