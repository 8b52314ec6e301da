package authentication;

import annotations.NotNull;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The roles an extension authenticator gave a user, and whether it set them at all.
 */
public class UserPermissions {

    private final @NotNull Set<String> roles;
    private final boolean explicitlySet;

    public UserPermissions(final @NotNull Set<String> roles, final boolean explicitlySet) {
        this.roles = ImmutableSet.copyOf(roles);
        this.explicitlySet = explicitlySet;
    }

    public @NotNull Set<String> asSet() {
        return roles;
    }

    public boolean isExplicitlySet() {
        return explicitlySet;
    }
}
