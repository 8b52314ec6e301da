package app.settings;

import request.Request;

/**
 * Asks a node to change one of its settings.
 */
public class ConfigUpdateRequest implements Request {

    private final String key;
    private final String value;

    public ConfigUpdateRequest(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
