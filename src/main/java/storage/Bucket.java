package storage;

import annotations.NotNull3;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;

/**
 * One bucket of a bucketed store: its own Xodus environment and the store opened in it.
 */
public class Bucket {

    @NotNull3
    private final Environment environment;
    @NotNull3
    private final Store store;

    public Bucket(@NotNull3 final Environment environment, @NotNull3 final Store store) {
        this.environment = environment;
        this.store = store;
    }

    @NotNull3
    public Environment getEnvironment() {
        return environment;
    }

    @NotNull3
    public Store getStore() {
        return store;
    }

    public void close() {
        if (environment.isOpen()) {
            environment.close();
        }
    }
}
