package app.settings;

import request.Request;

/**
 * Asks a node for the value of one of its settings.
 */
public class ConfigRequest implements Request {

    private final String key;

    public ConfigRequest(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
