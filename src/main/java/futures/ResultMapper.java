package futures;

/**
 * Does something with the value of a future; see {@link MappedFutures}.
 */
public interface ResultMapper<T> {

    void mapResult(T result);
}
