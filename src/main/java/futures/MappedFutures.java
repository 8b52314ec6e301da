package futures;

import com.google.common.util.concurrent.FutureCallback;

/**
 * A callback built of a mapper for the value and a handler for a failure:
 * {@code MappedFutures.map(mapper).to(handler)}. A mapper that throws counts as a failure.
 */
public final class MappedFutures {

    private MappedFutures() {
    }

    public static <T> Mapped<T> map(final ResultMapper<T> mapper) {
        return new Mapped<>(mapper);
    }

    public static final class Mapped<T> {

        private final ResultMapper<T> mapper;

        private Mapped(final ResultMapper<T> mapper) {
            this.mapper = mapper;
        }

        public FutureCallback<T> to(final FutureResultHandler<?> handler) {
            return new FutureCallback<T>() {
                @Override
                public void onSuccess(final T result) {
                    try {
                        mapper.mapResult(result);
                    } catch (final Exception e) {
                        handler.onFailure(e);
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    handler.onFailure(t);
                }
            };
        }
    }
}
