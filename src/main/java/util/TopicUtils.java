package util;

import annotations.NotNull;

/**
 * Checks on MQTT topic filters.
 */
public final class TopicUtils {

    private static final String SHARED_PREFIX = "$share/";

    private TopicUtils() {
    }

    /**
     * Whether the filter names a shared subscription ({@code $share/<group>/<filter>}).
     */
    public static boolean isSharedSubscription(final @NotNull String topicFilter) {
        return topicFilter.startsWith(SHARED_PREFIX);
    }

    /**
     * A valid filter is not empty, holds no NUL character, uses '+' only as a whole level and '#'
     * only as the whole last level.
     */
    public static boolean isValidTopicFilter(final @NotNull String topicFilter) {
        if (topicFilter.isEmpty() || topicFilter.indexOf('\0') >= 0) {
            return false;
        }
        final String[] levels = topicFilter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            if (level.contains("#") && (!level.equals("#") || i != levels.length - 1)) {
                return false;
            }
            if (level.contains("+") && !level.equals("+")) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValid(final @NotNull String topicFilter) {
        return isValidTopicFilter(topicFilter);
    }
}
