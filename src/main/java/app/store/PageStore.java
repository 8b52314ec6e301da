/*
 * Declares the synchronous store contract: it extends Cache2 with single-entry reads and writes,
 * paged fetches by AttributeScope, key listings, eviction, limit setters and change listeners that
 * receive a key with its QosPolicy.
 */
package app.store;

import annotations.NotNull;
import annotations.Nullable;

import retained.RetainedMessage;

import java.util.Map;
import java.util.Set;

import common.AttributeScope;
import common.Cache2;
import common.Versioned;
import app.row.BatchedReadCursor;

public interface PageStore extends Cache2 {

    long getLastModified();

    void setMaxPages(int entries);

    void putEntry(@NotNull String key, long etag, int size);

    /**
     * May return null, so callers must check before use.
     */
    @Nullable
    RetainedMessage getEntry(@NotNull String key, int size);

    /**
     * Returns a boxed Long that may be null; assigning it straight to a long would throw
     * NullPointerException.
     */
    @Nullable
    Long getSize(@NotNull String key);

    void writeEntry(@NotNull RetainedMessage value, @NotNull String key, long version, boolean stored, int timestamp);

    @NotNull
    Map<String, Versioned<RetainedMessage>> fetchPages(@NotNull AttributeScope scope, int pageSize, @NotNull BatchedReadCursor continuation);

    /**
     * Same result shape as fetchPages, with an extra includeDeleted flag.
     */
    @NotNull
    Map<String, Versioned<RetainedMessage>> fetchPagesFiltered(@NotNull AttributeScope scope, int pageSize, @NotNull BatchedReadCursor continuation, boolean includeDeleted);

    /**
     * Unlike listKeysSince, neither this method nor listKeysBetween is annotated to return
     * non-null.
     */
    Set<String> listKeys(@NotNull String prefix, @NotNull AttributeScope scope, int limit);

    Set<String> listKeysBetween(@NotNull AttributeScope start, @NotNull AttributeScope end, int limit);

    @NotNull
    Set<String> listKeysSince(long timestamp, int limit);

    void evict(@NotNull AttributeScope key, int size);

    void setMaxAge(int maxAge);

    void addListener(@NotNull Listener listener);

    /**
     * Has one abstract method, so a lambda can implement it.
     */
    interface Listener {
        void onChange(@NotNull String key, @NotNull QosPolicy qos);
    }
}
