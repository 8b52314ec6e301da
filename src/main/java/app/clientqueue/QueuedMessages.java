package app.clientqueue;

import annotations.NotNull;

import backend.Backend;

import com.google.common.collect.ImmutableList;

/**
 * The entries of a queue as a reply (see app.dispatch2.InflightMessagesHandler).
 */
public class QueuedMessages {

    @NotNull
    private final ImmutableList<Backend> messages;

    public QueuedMessages(@NotNull final ImmutableList<Backend> messages) {
        this.messages = messages;
    }

    @NotNull
    public ImmutableList<Backend> getMessages() {
        return messages;
    }
}
