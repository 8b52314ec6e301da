package events;

import annotations.NotNull;

/**
 * Posted when a user has logged in to the control center.
 */
public class LoginEvent {

    private final @NotNull String username;

    public LoginEvent(final @NotNull String username) {
        this.username = username;
    }

    public @NotNull String getUsername() {
        return username;
    }
}
