/*
 * Request addressed by a primary key alone. Unlike AttributeRequest, it accepts a null key when
 * constructed.
 */
package app.holder;

import app.keyindex.PrimaryKey;

import request.FlowDescriptor;

public class AttributeRetrieveAttributeRequest implements FlowDescriptor {

    private final PrimaryKey key;
    public AttributeRetrieveAttributeRequest(final PrimaryKey key) {
        this.key = key;
    }

    @Override
    public String getRequestName() {
        return "AttributeRetrieveAttributeRequest";
    }

    @Override
    public String getKeyString() {
        // A null key throws NullPointerException here, not at construction.
        return key.getKey();
    }

    public PrimaryKey getKey() {
        return key;
    }
}
