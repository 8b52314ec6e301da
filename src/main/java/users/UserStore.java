package users;

import annotations.NotNull;

import app.config.ConfigDefaults;
import app.config.ConfigReader;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

/**
 * The local control center user from the settings: name and password hash
 * ({@link crypto.PasswordHasher#hash}).
 */
public class UserStore {

    private final @NotNull ConfigReader config;

    @Inject
    public UserStore(final @NotNull ConfigReader config) {
        this.config = config;
    }

    public @NotNull Map<String, String> getUsers() {
        return ImmutableMap.of(config.getString(ConfigDefaults.CONTROL_CENTER_DEFAULT_USER_NAME),
                config.getString(ConfigDefaults.CONTROL_CENTER_DEFAULT_USER_PASSWORD));
    }
}
