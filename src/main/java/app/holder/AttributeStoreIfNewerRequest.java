/*
 * Store request that carries a value, a version number and an ifNewer flag alongside the base
 * compound key. The class only holds these fields and compares nothing itself. The value and the
 * flag are not checked, so the value may be null.
 */
package app.holder;

import app.keyindex.CompoundKey;

public class AttributeStoreIfNewerRequest extends AttributeRequest {

    private final byte[] value;
    private final long version;
    private final boolean ifNewer;

    public AttributeStoreIfNewerRequest(final CompoundKey compoundKey,
                                        final byte[] value,
                                        final long version,
                                        final boolean ifNewer) {
        super(compoundKey);
        // The array is stored as given, not copied.
        this.value = value;
        this.version = version;
        this.ifNewer = ifNewer;
    }

    public byte[] getValue() {
        return value;
    }

    public long getVersion() {
        return version;
    }

    public boolean isIfNewer() {
        return ifNewer;
    }

    @Override
    public String getRequestName() {
        return "AttributeStoreIfNewerRequest";
    }
}
