package app.keyindex;

import com.google.common.collect.ImmutableSet;

/**
 * The name under which an {@link AttributeEntry} (a primary key with its records) is stored and sent.
 */
public class IndexedSet extends AttributeEntry {

    @SuppressWarnings("unchecked")
    public IndexedSet(final PrimaryKey index, final ImmutableSet<?> entries) {
        super(index, (ImmutableSet<Record>) entries);
    }
}
