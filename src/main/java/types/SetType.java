package types;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import publish.PublishMessage;

/**
 * The class tokens under which sets and lists are read back. A class literal cannot carry a type
 * argument, so these give {@code ImmutableSet.class} and {@code ImmutableList.class} under the
 * element type the caller needs.
 */
public final class SetType {

    private SetType() {
    }

    @SuppressWarnings("unchecked")
    public static Class<ImmutableSet> getSetClass() {
        return ImmutableSet.class;
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<ImmutableSet<T>> setOf() {
        return (Class<ImmutableSet<T>>) (Class<?>) ImmutableSet.class;
    }

    /**
     * Same as {@link #setOf()}.
     */
    public static <T> Class<ImmutableSet<T>> immutableSetClass() {
        return setOf();
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<ImmutableList<T>> listType() {
        return (Class<ImmutableList<T>>) (Class<?>) ImmutableList.class;
    }

    public static Class<ImmutableList<PublishMessage>> messageListType() {
        return listType();
    }
}
