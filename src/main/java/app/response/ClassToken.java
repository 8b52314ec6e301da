package app.response;

/**
 * Names the type of the answers a broadcast collects.
 */
public class ClassToken<T> {

    private final Class<T> type;

    public ClassToken(final Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
