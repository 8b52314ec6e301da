/*
 * Holds the records read for one primary key as one immutable set result.
 */
package app.keyindex;

import com.google.common.collect.ImmutableSet;

public class ValueSet {
    final ImmutableSet<Record> values;

    public ValueSet(ImmutableSet<Record> values)
    {
        this.values = values;
    }

    public ImmutableSet<Record> getValues() {
        return values;
    }
}
