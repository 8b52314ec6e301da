package storage;

import annotations.NotNull;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;

/**
 * One bucket of a bucketed store: its own Xodus environment and the store opened in it.
 */
public class Bucket {

    @NotNull
    private final Environment environment;
    @NotNull
    private final Store store;

    public Bucket(@NotNull final Environment environment, @NotNull final Store store) {
        this.environment = environment;
        this.store = store;
    }

    @NotNull
    public Environment getEnvironment() {
        return environment;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    public void close() {
        if (environment.isOpen()) {
            environment.close();
        }
    }
}
