/*
 * Counts a map's entries through its size; the map must not be null.
 */
package util;

import annotations.NotNull;

import java.util.Map;

/**
 * Small helpers for maps.
 */
public final class Maps2 {

    private Maps2() {
    }

    public static int count(final @NotNull Map<?, ?> map) {
        return map.size();
    }
}
