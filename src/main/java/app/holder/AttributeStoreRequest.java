/*
 * Store request that pairs the base compound key with a byte value. Only the key is null-checked.
 */
package app.holder;

import app.keyindex.CompoundKey;

public class AttributeStoreRequest extends AttributeRequest {

    private final byte[] value;

    public AttributeStoreRequest(final CompoundKey compoundKey,
                                 final byte[] value) {
        super(compoundKey);
        // The array is kept by reference, and it may be null.
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String getRequestName() {
        return "AttributeStoreRequest";
    }
}
