/*
 * Maps a value to another value of the same type.
 */
package app.row;

public interface ValueMapper<T> {
    public T transform(final T o);
}
