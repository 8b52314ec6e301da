/*
 * Holds one login's username and password, fixed at construction, and hands them to extension
 * authenticators through the SDK's login input interface.
 */
package authentication;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterLoginInput;

/**
 * The credentials of one control center login, as handed to the extension authenticators.
 */
public class AuthenticationRequest implements ControlCenterLoginInput {

    private final @NotNull String username;
    /**
     * Returned unchanged by getPassword; nothing here alters it.
     */
    private final @NotNull String password;

    public AuthenticationRequest(final @NotNull String username, final @NotNull String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public @NotNull String getUsername() {
        return username;
    }

    @Override
    public @NotNull String getPassword() {
        return password;
    }
}
