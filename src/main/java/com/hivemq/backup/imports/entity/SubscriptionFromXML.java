/*
 * Represents one subscription of a client session file: client id, topic filter, qos, the
 * no-local, retain-as-published and retain-handling options, an optional subscription identifier
 * and export metadata. The nested Builder collects these values. build checks client id, topic,
 * qos and retain handling, and the private constructor then decodes the topic when it was flagged
 * Base64 and copies the rest.
 */
package com.hivemq.backup.imports.entity;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigurationProvider;

import com.google.common.base.Preconditions;

/**
 * A subscription of a client session file.
 */
public class SubscriptionFromXML {

    private final @NotNull String clientId;
    private final @NotNull String topic;
    private final int qos;
    private final boolean noLocal;
    private final boolean retainAsPublished;
    private final int retainHandling;
    private final @Nullable Integer subscriptionIdentifier;
    private final long exportedAt;
    private final @Nullable String hivemqVersion;

    private SubscriptionFromXML(final @NotNull Builder builder) {
        this.clientId = builder.clientId;
        // Decoding comes after build's checks, so a flagged topic that is not valid Base64 makes
        // build throw IllegalArgumentException.
        this.topic = Base64Text.decodeIf(builder.base64Topic, builder.topic);
        // Unboxing cannot fail here because build has already rejected a missing qos.
        this.qos = builder.qos;
        this.noLocal = builder.noLocal;
        this.retainAsPublished = builder.retainAsPublished;
        this.retainHandling = builder.retainHandling;
        this.subscriptionIdentifier = builder.subscriptionIdentifier;
        this.exportedAt = builder.exportedAt;
        this.hivemqVersion = builder.hivemqVersion;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

    public boolean isRetainAsPublished() {
        return retainAsPublished;
    }

    public int getRetainHandling() {
        return retainHandling;
    }

    /**
     * Null when the subscription carried no identifier. The value is passed on without any check.
     */
    public @Nullable Integer getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    public long getExportedAt() {
        return exportedAt;
    }

    public @Nullable String getHivemqVersion() {
        return hivemqVersion;
    }

    public static class Builder {

        private String clientId;
        private String topic;
        private boolean base64Topic;
        /**
         * Boxed so build can tell an absent qos from qos 0.
         */
        private Integer qos;
        private boolean noLocal;
        private boolean retainAsPublished;
        /**
         * A primitive int, so an unset retain handling is 0, which passes build's range check.
         */
        private int retainHandling;
        private Integer subscriptionIdentifier;
        /**
         * Not checked by build, so an unset export time is 0 and an unset version is null.
         */
        private long exportedAt;
        private String hivemqVersion;

        public Builder(final @NotNull ConfigurationProvider context) {
        }

        public @NotNull Builder clientId(final @NotNull String clientId) {
            this.clientId = clientId;
            return this;
        }

        public @NotNull Builder base64Topic(final boolean base64Topic) {
            this.base64Topic = base64Topic;
            return this;
        }

        /**
         * Fills the field that getTopic later reports. It may hold Base64 text depending on
         * base64Topic, and the two setters can be called in either order because decoding waits
         * for the constructor.
         */
        public @NotNull Builder topicFilter(final @NotNull String topic) {
            this.topic = topic;
            return this;
        }

        public @NotNull Builder qos(final int qos) {
            this.qos = qos;
            return this;
        }

        public @NotNull Builder noLocal(final boolean noLocal) {
            this.noLocal = noLocal;
            return this;
        }

        public @NotNull Builder retainAsPublished(final boolean retainAsPublished) {
            this.retainAsPublished = retainAsPublished;
            return this;
        }

        public @NotNull Builder retainHandling(final int retainHandling) {
            this.retainHandling = retainHandling;
            return this;
        }

        public @NotNull Builder subscriptionIdentifier(final @Nullable Integer subscriptionIdentifier) {
            this.subscriptionIdentifier = subscriptionIdentifier;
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
         * Checks run top to bottom and stop at the first failure. A missing client id fails first
         * with NullPointerException. qos 3 fails with "qos 3 is no valid qos", and retainHandling
         * 3 fails with "retain handling 3 is not valid".
         */
        public @NotNull SubscriptionFromXML build() {
            Preconditions.checkNotNull(clientId, "client id is missing");
            Preconditions.checkNotNull(topic, "topic is missing");
            Preconditions.checkNotNull(qos, "qos is missing");
            Preconditions.checkArgument(qos >= 0 && qos <= 2, "qos %s is no valid qos", qos);
            Preconditions.checkArgument(retainHandling >= 0 && retainHandling <= 2, "retain handling %s is not valid", retainHandling);
            return new SubscriptionFromXML(this);
        }
    }
}
