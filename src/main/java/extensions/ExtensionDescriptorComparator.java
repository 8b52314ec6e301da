package extensions;

import annotations.NotNull;

import java.util.Comparator;

/**
 * Orders extension ids by their extension's priority, highest first, then by id. An id without a
 * loaded extension counts as priority 0.
 */
public class ExtensionDescriptorComparator implements Comparator<String> {

    private final @NotNull ExtensionRegistry registry;

    public ExtensionDescriptorComparator(final @NotNull ExtensionRegistry registry) {
        this.registry = registry;
    }

    @Override
    public int compare(final String first, final String second) {
        final int byPriority = Integer.compare(priority(second), priority(first));
        return byPriority != 0 ? byPriority : first.compareTo(second);
    }

    private int priority(final @NotNull String id) {
        final ExtensionDescriptor descriptor = registry.getDescriptorById(id);
        return descriptor == null ? 0 : descriptor.getPriority();
    }
}
