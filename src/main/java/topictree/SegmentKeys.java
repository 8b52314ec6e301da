package topictree;

import annotations.NotNull;

/**
 * Segment keys of the topic tree: the first levels of a topic filter, up to the distribution level.
 * A key that holds a wildcard (a filter starting with wildcards) belongs to no single node; such
 * subscriptions are kept on every node.
 */
public final class SegmentKeys {

    private SegmentKeys() {
    }

    @NotNull
    public static String segmentKeyOf(@NotNull final String topic, final int level) {
        int end = -1;
        for (int i = 0; i < level; i++) {
            end = topic.indexOf('/', end + 1);
            if (end < 0) {
                return topic;
            }
        }
        return topic.substring(0, end);
    }

    public static boolean isLocal(@NotNull final String key) {
        return key.contains("+") || key.contains("#");
    }
}
