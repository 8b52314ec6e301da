/*
 * Request that carries only a compound key. The base class null-checks the key and derives the key
 * string.
 */
package app.holder;

import app.keyindex.CompoundKey;

public class AttributeRetrieveRequest extends AttributeRequest {
    public AttributeRetrieveRequest(final CompoundKey compoundKey) {
        super(compoundKey);
    }

    @Override
    public String getRequestName() {
        return "AttributeRetrieveRequest";
    }
}
