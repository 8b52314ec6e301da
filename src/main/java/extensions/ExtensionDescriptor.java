package extensions;

import annotations.NotNull;

import classloader.ExtensionClassLoader;

/**
 * One loaded extension: its id (the class name from the settings), its priority (the earlier in
 * the settings list, the higher), its class loader and its instance.
 */
public class ExtensionDescriptor {

    private final @NotNull String id;
    private final int priority;
    private final @NotNull ExtensionClassLoader classLoader;
    private final @NotNull ExtensionMain extension;

    public ExtensionDescriptor(final @NotNull String id, final int priority, final @NotNull ExtensionClassLoader classLoader,
                               final @NotNull ExtensionMain extension) {
        this.id = id;
        this.priority = priority;
        this.classLoader = classLoader;
        this.extension = extension;
    }

    public @NotNull String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public @NotNull ExtensionClassLoader getClassLoader() {
        return classLoader;
    }

    public @NotNull ExtensionClassLoader getExtensionClassLoader() {
        return classLoader;
    }

    public @NotNull ExtensionMain getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return id;
    }
}
