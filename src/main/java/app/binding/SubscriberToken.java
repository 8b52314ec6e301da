package app.binding;

import annotations.NotNull;

/**
 * One shard key of a shared subscription registered on a channel, with the sequence number it was
 * registered under.
 */
public class SubscriberToken {

    @NotNull
    private final String key;
    private final long sequence;

    public SubscriberToken(@NotNull final String key, final long sequence) {
        this.key = key;
        this.sequence = sequence;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    public long getSequence() {
        return sequence;
    }
}
