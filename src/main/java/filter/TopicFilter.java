package filter;

import java.util.Objects;

/**
 * A topic filter to remove from the topic tree, paired with its shared group (null when not shared).
 */
public class TopicFilter {

    private final String topic;
    private final String shareName;

    public TopicFilter(final String topic, final String shareName) {
        this.topic = topic;
        this.shareName = shareName;
    }

    public String getTopic() {
        return topic;
    }

    public String getShareName() {
        return shareName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicFilter)) {
            return false;
        }
        final TopicFilter that = (TopicFilter) o;
        return Objects.equals(topic, that.topic) && Objects.equals(shareName, that.shareName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, shareName);
    }
}
