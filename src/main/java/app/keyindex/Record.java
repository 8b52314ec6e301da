package app.keyindex;

import annotations.Nullable;

/**
 * The name under which an {@link AttributeValue} (name, data, version) is stored and sent.
 */
public class Record extends AttributeValue {

    public Record(@Nullable final String name, @Nullable final byte[] data, final long version) {
        super(name, data, version);
    }
}
