package security;

import annotations.NotNull;

/**
 * The control center roles a user can hold.
 */
public enum Roles {
    DEFAULT("default");

    private final @NotNull String id;

    Roles(final @NotNull String id) {
        this.id = id;
    }

    public @NotNull String getId() {
        return id;
    }
}
