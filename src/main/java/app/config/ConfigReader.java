package app.config;

import annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's settings: {@link ConfigDefaults#DEFAULTS} overridden by the settings file's
 * properties.
 */
public class ConfigReader {

    private final Map<String, String> values;
    private final Map<String, String> started;

    public ConfigReader(final @NotNull Properties overrides) {
        values = new ConcurrentHashMap<>(ConfigDefaults.DEFAULTS);
        for (final String name : overrides.stringPropertyNames()) {
            values.put(name, overrides.getProperty(name).trim());
        }
        started = new HashMap<>(values);
    }

    /**
     * Changes a setting while the node runs (a cluster config update).
     */
    public void set(final @NotNull String key, final @NotNull String value) {
        values.put(key, value.trim());
    }

    /**
     * Gives a setting back the value it had at start; a key unknown at start is removed.
     */
    public void reset(final @NotNull String key) {
        final String value = started.get(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public @NotNull String getString(final @NotNull String key) {
        final String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No setting '" + key + "'");
        }
        return value;
    }

    public int getInt(final @NotNull String key) {
        return Integer.parseInt(getString(key));
    }

    public long getLong(final @NotNull String key) {
        return Long.parseLong(getString(key));
    }

    public double getDouble(final @NotNull String key) {
        return Double.parseDouble(getString(key));
    }

    public boolean getBoolean(final @NotNull String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
