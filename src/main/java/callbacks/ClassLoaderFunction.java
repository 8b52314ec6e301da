package callbacks;

import annotations.NotNull;

/**
 * An extension task: applied to an input and the current output, it returns the new output. It runs
 * with {@link #getClassLoader()} as the thread's context class loader.
 */
public interface ClassLoaderFunction<I, O, R> {

    @NotNull R apply(@NotNull I input, @NotNull O output);

    @NotNull ClassLoader getClassLoader();
}
