/*
 * Describes a client session taken from the root element of a client-session file: client id,
 * session expiry, the time the client disconnected and export metadata. The nested Builder
 * collects the values. Its build enforces a non-empty client id, a non-negative expiry and a set
 * disconnection time before the private constructor copies the fields. The connected node is
 * always the builder's initial empty string, because the builder offers no setter for it.
 */
package com.hivemq.backup.imports.entity;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigurationProvider;

import com.google.common.base.Preconditions;

/**
 * A client session read from the root element of a client-session file.
 */
public class ClientSessionFromXML {

    private final @NotNull String clientID;
    private final @NotNull String connectedNode;
    private final long sessionExpiry;
    private final long disconnectedSince;
    private final long exportedAt;
    private final @Nullable String hivemqVersion;

    private ClientSessionFromXML(final @NotNull Builder builder) {
        this.clientID = builder.clientID;
        this.connectedNode = builder.connectedNode;
        this.sessionExpiry = builder.sessionExpiry;
        this.disconnectedSince = builder.disconnectedSince;
        this.exportedAt = builder.exportedAt;
        this.hivemqVersion = builder.hivemqVersion;
    }

    public @NotNull String getClientID() {
        return clientID;
    }

    /**
     * A restored session is disconnected; it names no node.
     */
    public @NotNull String getConnectedNode() {
        return connectedNode;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public long getDisconnectedSince() {
        return disconnectedSince;
    }

    public long getExportedAt() {
        return exportedAt;
    }

    public @Nullable String getHivemqVersion() {
        return hivemqVersion;
    }

    public static class Builder {

        private String clientID;
        private String connectedNode = "";
        /**
         * Both are boxed so build can detect values that were never set. The constructor unboxes
         * them into primitives only after those checks have passed.
         */
        private Long sessionExpiry;
        private Long disconnectedSince;
        /**
         * Not checked by build, so an export time that was never set arrives as 0 and a missing
         * version as null.
         */
        private long exportedAt;
        private String hivemqVersion;

        public Builder(final @NotNull ConfigurationProvider context) {
        }

        public @NotNull Builder clientID(final @NotNull String clientID) {
            this.clientID = clientID;
            return this;
        }

        public @NotNull Builder sessionExpiry(final long sessionExpiry) {
            this.sessionExpiry = sessionExpiry;
            return this;
        }

        public @NotNull Builder disconnectedSince(final long disconnectedSince) {
            this.disconnectedSince = disconnectedSince;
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
         * Checks run top to bottom and stop at the first failure. A clientID of "" fails with
         * IllegalArgumentException "client id is empty" before expiry is looked at. An expiry of 0
         * is accepted and -1 is rejected. A missing disconnectedSince fails last, with
         * NullPointerException.
         */
        public @NotNull ClientSessionFromXML build() {
            Preconditions.checkNotNull(clientID, "client id is missing");
            Preconditions.checkArgument(!clientID.isEmpty(), "client id is empty");
            Preconditions.checkNotNull(sessionExpiry, "session expiry interval is missing");
            Preconditions.checkArgument(sessionExpiry >= 0, "session expiry interval is negative");
            Preconditions.checkNotNull(disconnectedSince, "disconnected since is missing");
            return new ClientSessionFromXML(this);
        }
    }
}
