/*
 * Collects the control center authenticators that extensions register, in a concurrent map keyed
 * by extension id, and hands out snapshots of it.
 */
package security;

import annotations.NotNull;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The control center authenticators the extensions registered, by extension id.
 */
@Singleton
public class ControlCenterAuthenticators {

    private final @NotNull Map<String, ControlCenterAuthenticator> authenticators = new ConcurrentHashMap<>();

    public void register(final @NotNull String extensionId, final @NotNull ControlCenterAuthenticator authenticator) {
        // A second registration under the same id replaces the first.
        authenticators.put(extensionId, authenticator);
    }

    public @NotNull Map<String, ControlCenterAuthenticator> getAuthenticators() {
        // Returns an immutable copy, so later registrations do not appear in it and callers cannot
        // change the map.
        return ImmutableMap.copyOf(authenticators);
    }

    public boolean hasAuthenticators() {
        return !authenticators.isEmpty();
    }
}
