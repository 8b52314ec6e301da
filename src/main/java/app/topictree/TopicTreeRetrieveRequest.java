package app.topictree;

import annotations.NotNull;
import request.Request;
import tree.SubscriberFilter;

/**
 * Asks a node for the subscribers its topic tree holds for a topic, of one subscriber type.
 */
public class TopicTreeRetrieveRequest implements Request {

    @NotNull
    private final String topic;
    @NotNull
    private final SubscriberFilter filter;

    public TopicTreeRetrieveRequest(@NotNull final String topic, @NotNull final SubscriberFilter filter) {
        this.topic = topic;
        this.filter = filter;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public SubscriberFilter getFilter() {
        return filter;
    }
}
