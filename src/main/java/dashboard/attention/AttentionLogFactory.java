/*
 * Each call to create asks the injected provider for the writer and hands it back typed only as an
 * attention log source.
 */
package dashboard.attention;

import annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Gives the node's {@link AttentionLogSource}, the one {@link AttentionLogWriter}.
 */
public class AttentionLogFactory {

    private final @NotNull Provider<AttentionLogWriter> writer;

    @Inject
    AttentionLogFactory(final @NotNull Provider<AttentionLogWriter> writer) {
        this.writer = writer;
    }

    public @NotNull AttentionLogSource create() {
        return writer.get();
    }
}
