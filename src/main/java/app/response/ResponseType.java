package app.response;

/**
 * An answer read as the given type, with the default handling of {@link AsyncRequest}: the answer
 * completes the future and every other end fails it.
 *
 * @param <S> the answer type
 */
public class ResponseType<S> extends AsyncRequest<S, Object> {

    private final Class<S> type;

    public ResponseType(final Class<S> type) {
        this.type = type;
    }

    public Class<S> getType() {
        return type;
    }
}
