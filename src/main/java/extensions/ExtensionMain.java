package extensions;

import annotations.NotNull;

/**
 * What a class named in the {@code extensions} setting implements: it is made with its no-argument
 * constructor and started with the node's services; it is stopped when the node stops.
 */
public interface ExtensionMain {

    void start(@NotNull ExtensionServices services);

    default void stop() {
    }
}
