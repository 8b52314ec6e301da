/*
 * Base for requests addressed by a compound key. Construction fails fast on a null key. Every
 * subclass reports the primary key's string as its key string, so two requests on the same primary
 * key share a key string.
 */
package app.holder;

import app.keyindex.CompoundKey;

import com.google.common.base.Preconditions;

import request.FlowDescriptor;

public abstract class AttributeRequest implements FlowDescriptor {

    private final CompoundKey compoundKey;
    protected AttributeRequest(final CompoundKey compoundKey){
        // A null key throws NullPointerException, so no instance ever holds a null key.
        Preconditions.checkNotNull(compoundKey, "compoundKey must not be null");
        this.compoundKey = compoundKey;
    }
    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    @Override
    public String getKeyString() {
        return compoundKey.getPrimaryKey().getKey();
    }
}
