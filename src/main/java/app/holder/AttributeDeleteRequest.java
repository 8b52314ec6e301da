/*
 * Request that carries only a compound key, which the base class null-checks and turns into the
 * primary key's string.
 */
package app.holder;

import app.keyindex.CompoundKey;

public class AttributeDeleteRequest extends AttributeRequest {
    public AttributeDeleteRequest(final CompoundKey compoundKey) {
        super(compoundKey);
    }

    @Override
    public String getRequestName() {
        return "AttributeDeleteRequest";
    }
}
