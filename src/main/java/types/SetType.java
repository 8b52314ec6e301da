package types;

import com.google.common.collect.ImmutableSet;

/**
 * The class token under which sets are read back.
 */
public final class SetType {

    private SetType() {
    }

    @SuppressWarnings("unchecked")
    public static Class<ImmutableSet> getSetClass() {
        return ImmutableSet.class;
    }
}
