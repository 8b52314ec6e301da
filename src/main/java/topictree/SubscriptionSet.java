package topictree;

import annotations.NotNull;
import items.PublishItem;

import com.google.common.collect.ImmutableSet;

/**
 * The receivers a topic lookup found, as sent between nodes.
 */
public class SubscriptionSet {

    @NotNull
    private final ImmutableSet<PublishItem> items;

    public SubscriptionSet(@NotNull final ImmutableSet<PublishItem> items) {
        this.items = items;
    }

    @NotNull
    public ImmutableSet<PublishItem> getItems() {
        return items;
    }
}
