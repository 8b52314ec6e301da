package app.settings;

import request.Request;

/**
 * Asks a node to give one of its settings back its start value.
 */
public class ConfigResetRequest implements Request {

    private final String key;

    public ConfigResetRequest(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
