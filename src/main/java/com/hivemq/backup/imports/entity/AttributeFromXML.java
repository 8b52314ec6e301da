/*
 * Holds one session attribute read from a client session file: the owning client, the attribute
 * key as written (Base64 text), the raw value bytes, a timestamp and export metadata. Values are
 * gathered through the nested Builder. Its build checks that client id, key, value and timestamp
 * were set before the private constructor copies the builder's fields. getKeyDecoded turns the
 * stored key into readable text on each call.
 */
package com.hivemq.backup.imports.entity;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigurationProvider;

import com.google.common.base.Preconditions;

/**
 * A session attribute of a client session file; the key is Base64.
 */
public class AttributeFromXML {

    private final @NotNull String clientId;
    private final @NotNull String key;
    private final @NotNull byte[] value;
    private final long timestamp;
    private final long exportedAt;
    private final @Nullable String hivemqVersion;

    private AttributeFromXML(final @NotNull Builder builder) {
        this.clientId = builder.clientId;
        this.key = builder.key;
        this.value = builder.value;
        this.timestamp = builder.timestamp;
        this.exportedAt = builder.exportedAt;
        this.hivemqVersion = builder.hivemqVersion;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getKey() {
        return key;
    }

    /**
     * Decodes on every call and keeps no result. A key that is not valid Base64 throws
     * IllegalArgumentException here rather than at build time.
     */
    public @NotNull String getKeyDecoded() {
        return Base64Text.decode(key);
    }

    /**
     * The array is handed out exactly as the builder received it, with no copy in between.
     */
    public @NotNull byte[] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExportedAt() {
        return exportedAt;
    }

    public @Nullable String getHivemqVersion() {
        return hivemqVersion;
    }

    public static class Builder {

        private String clientId;
        private String key;
        private byte[] value;
        /**
         * Boxed so that build can tell a timestamp that was never set (null) from a real 0. The
         * constructor unboxes it only after that check.
         */
        private Long timestamp;
        /**
         * Unlike timestamp, exportedAt is not checked, so a builder that never sets it yields 0.
         * An unset hivemqVersion likewise stays null.
         */
        private long exportedAt;
        private String hivemqVersion;

        public Builder(final @NotNull ConfigurationProvider.Config config) {
        }

        public @NotNull Builder clientId(final @NotNull String clientId) {
            this.clientId = clientId;
            return this;
        }

        public @NotNull Builder key(final @NotNull String key) {
            this.key = key;
            return this;
        }

        public @NotNull Builder value(final @NotNull byte[] value) {
            this.value = value;
            return this;
        }

        public @NotNull Builder timestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public @NotNull Builder exportedAt(final long exportedAt) {
            this.exportedAt = exportedAt;
            return this;
        }

        public @NotNull Builder hivemqVersion(final @Nullable String hivemqVersion) {
            this.hivemqVersion = hivemqVersion;
            return this;
        }

        /**
         * Checks run in this order, and the first missing field decides the NullPointerException
         * message. For example, a builder with only clientId set fails with "key is missing".
         */
        public @NotNull AttributeFromXML build() {
            Preconditions.checkNotNull(clientId, "client id is missing");
            Preconditions.checkNotNull(key, "key is missing");
            Preconditions.checkNotNull(value, "value is missing");
            Preconditions.checkNotNull(timestamp, "timestamp is missing");
            return new AttributeFromXML(this);
        }
    }
}
