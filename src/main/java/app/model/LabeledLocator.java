package app.model;

import request.Request;

/**
 * A request that carries a timestamp, a name and a topic filter key.
 */
public class LabeledLocator implements Request {

    private final long timestamp;
    private final String name;
    private final String key;

    public LabeledLocator(final long timestamp, final String name, final String key) {
        this.timestamp = timestamp;
        this.name = name;
        this.key = key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
