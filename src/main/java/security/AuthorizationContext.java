/*
 * Keeps each control center user's roles in a concurrent map, readable while logins update it.
 */
package security;

import annotations.NotNull;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The roles of every logged-in control center user.
 */
@Singleton
public class AuthorizationContext {

    private final @NotNull Map<String, Set<String>> roles = new ConcurrentHashMap<>();

    public void setRoles(final @NotNull String username, final @NotNull Set<String> userRoles) {
        // Copies to an immutable set, replacing any earlier roles; later changes to the caller's
        // set do not show here.
        roles.put(username, ImmutableSet.copyOf(userRoles));
    }

    public @NotNull Set<String> getRoles(final @NotNull String username) {
        return roles.getOrDefault(username, Set.of());
    }
}
