/*
 * Represents one queued PUBLISH or PUBREL read from a client session or shared subscription file.
 * Callers feed fields into the nested Builder one call at a time and add user properties and
 * subscription identifiers by repeated calls. build resolves the type name, checks the fields that
 * type needs and hands itself to the private constructor. The constructor decodes the topic when
 * it is flagged Base64, substitutes qos 0 when none was given and snapshots both lists, so later
 * builder calls do not affect the built message.
 */
package com.hivemq.backup.imports.entity;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigurationProvider;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.backup.format.QueuedMessageXML.QueuedMessageType;

import metadata.Headers;

import java.util.ArrayList;
import java.util.List;

/**
 * A queued message (PUBLISH or PUBREL) of a client session or shared subscription file. Topic,
 * response topic and content type stay as written; the *Decoded getters read their Base64.
 */
public class QueuedMessageFromXML {

    private final @NotNull String queueId;
    private final boolean shared;
    private final @NotNull QueuedMessageType type;
    private final @Nullable String topic;
    private final int qos;
    private final int packetId;
    private final long publishId;
    private final @Nullable String clusterId;
    private final @Nullable String responseTopic;
    private final @Nullable String contentType;
    private final @Nullable byte[] payload;
    private final @Nullable byte[] correlationData;
    private final boolean retained;
    private final boolean fromRetainedMessage;
    private final boolean duplicateDelivery;
    private final long timestamp;
    private final long messageExpiryInterval;
    /**
     * Stored as the raw number from the file. getPayloadFormatIndicator converts it through
     * Headers.fromCode on each call, and null stays null.
     */
    private final @Nullable Integer payloadFormatIndicator;
    private final @NotNull List<UserPropertyFromXML> userProperties;
    private final @NotNull ImmutableList<Integer> subscriptionIdentifiers;
    private final long exportedAt;
    private final @Nullable String hivemqVersion;

    /**
     * The type arrives already resolved by build, because the builder holds only the type's name
     * as text.
     */
    private QueuedMessageFromXML(final @NotNull Builder builder, final @NotNull QueuedMessageType type) {
        this.queueId = builder.queueId;
        this.shared = builder.shared;
        this.type = type;
        // Decoding happens here, so a topic flagged Base64 that is not valid Base64 makes build
        // throw IllegalArgumentException. An unflagged topic passes through unchanged, and a null
        // topic, which a PUBREL may have, stays null.
        this.topic = Base64Text.decodeIf(builder.base64Topic, builder.topic);
        // A PUBREL may omit qos, in which case it becomes 0. A PUBLISH always has one here because
        // build has already checked it.
        this.qos = builder.qos == null ? 0 : builder.qos;
        this.packetId = builder.packetId;
        this.publishId = builder.publishId;
        this.clusterId = builder.clusterId;
        this.responseTopic = builder.responseTopic;
        this.contentType = builder.contentType;
        this.payload = builder.payload;
        this.correlationData = builder.correlationData;
        this.retained = builder.retained;
        this.fromRetainedMessage = builder.fromRetainedMessage;
        this.duplicateDelivery = builder.duplicateDelivery;
        // Unboxing cannot fail at this point, because build rejects a missing timestamp first.
        this.timestamp = builder.timestamp;
        this.messageExpiryInterval = builder.messageExpiryInterval;
        this.payloadFormatIndicator = builder.payloadFormatIndicator;
        // ImmutableList.copyOf takes a snapshot of the builder's lists and throws
        // NullPointerException on a null element, so a null user property or identifier fails
        // construction.
        this.userProperties = ImmutableList.copyOf(builder.userProperties);
        this.subscriptionIdentifiers = ImmutableList.copyOf(builder.subscriptionIdentifiers);
        this.exportedAt = builder.exportedAt;
        this.hivemqVersion = builder.hivemqVersion;
    }

    public @NotNull String getQueueId() {
        return queueId;
    }

    public boolean isShared() {
        return shared;
    }

    public @NotNull QueuedMessageType getType() {
        return type;
    }

    public @Nullable String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public int getPacketId() {
        return packetId;
    }

    public long getPublishId() {
        return publishId;
    }

    public @Nullable String getClusterId() {
        return clusterId;
    }

    /**
     * Decodes the stored Base64 text on every call and returns null when the file gave no response
     * topic. Invalid Base64 throws IllegalArgumentException here, not at build time.
     */
    public @Nullable String getResponseTopicDecoded() {
        return Base64Text.decode(responseTopic);
    }

    /**
     * Follows the same rules as getResponseTopicDecoded: decodes on each call, returns null when
     * absent, and throws on invalid Base64.
     */
    public @Nullable String getContentTypeDecoded() {
        return Base64Text.decode(contentType);
    }

    public @Nullable byte[] getPayload() {
        return payload;
    }

    public @Nullable byte[] getCorrelationData() {
        return correlationData;
    }

    public boolean isRetained() {
        return retained;
    }

    public boolean isFromRetainedMessage() {
        return fromRetainedMessage;
    }

    public boolean isDuplicateDelivery() {
        return duplicateDelivery;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public @Nullable Headers getPayloadFormatIndicator() {
        return payloadFormatIndicator == null ? null : Headers.fromCode(payloadFormatIndicator);
    }

    /**
     * Returns the immutable snapshot taken at construction, so callers cannot add to it.
     */
    public @NotNull List<UserPropertyFromXML> getUserPropertyFromXMLList() {
        return userProperties;
    }

    public @NotNull ImmutableList<Integer> getSubscriptionIdentifiers() {
        return subscriptionIdentifiers;
    }

    public long getExportedAt() {
        return exportedAt;
    }

    public @Nullable String getHivemqVersion() {
        return hivemqVersion;
    }

    public static class Builder {

        private String queueId;
        private boolean shared;
        /**
         * Kept as text and resolved only in build. Matching ignores case, so "PUBLISH" and
         * "publish" both give PUBLISH.
         */
        private String type;
        private String topic;
        /**
         * Defaults to false, so the topic is taken as written unless the caller sets this flag.
         * Decoding waits for the constructor, so this and topic may be set in either order.
         */
        private boolean base64Topic;
        /**
         * Boxed so build can tell an absent qos from qos 0.
         */
        private Integer qos;
        private int packetId;
        private long publishId;
        private String clusterId;
        private String responseTopic;
        private String contentType;
        private byte[] payload;
        private byte[] correlationData;
        private boolean retained;
        private boolean fromRetainedMessage;
        private boolean duplicateDelivery;
        /**
         * Boxed so build can reject a message whose timestamp was never set.
         */
        private Long timestamp;
        /**
         * A message whose expiry interval is never set carries Long.MAX_VALUE rather than 0.
         */
        private long messageExpiryInterval = Long.MAX_VALUE;
        private Integer payloadFormatIndicator;
        /**
         * Both lists grow by one entry per call, in call order, and keep repeats.
         */
        private final List<UserPropertyFromXML> userProperties = new ArrayList<>();
        private final List<Integer> subscriptionIdentifiers = new ArrayList<>();
        private long exportedAt;
        private String hivemqVersion;

        public Builder(final @NotNull ConfigurationProvider context) {
        }

        public @NotNull Builder queueId(final @NotNull String queueId) {
            this.queueId = queueId;
            return this;
        }

        public @NotNull Builder shared(final boolean shared) {
            this.shared = shared;
            return this;
        }

        public @NotNull Builder type(final @NotNull String type) {
            this.type = type;
            return this;
        }

        public @NotNull Builder base64Topic(final boolean base64Topic) {
            this.base64Topic = base64Topic;
            return this;
        }

        public @NotNull Builder topic(final @NotNull String topic) {
            this.topic = topic;
            return this;
        }

        public @NotNull Builder qos(final int qos) {
            this.qos = qos;
            return this;
        }

        public @NotNull Builder packetId(final int packetId) {
            this.packetId = packetId;
            return this;
        }

        public @NotNull Builder publishId(final long publishId) {
            this.publishId = publishId;
            return this;
        }

        public @NotNull Builder clusterId(final @NotNull String clusterId) {
            this.clusterId = clusterId;
            return this;
        }

        public @NotNull Builder responseTopic(final @NotNull String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public @NotNull Builder contentType(final @NotNull String contentType) {
            this.contentType = contentType;
            return this;
        }

        public @NotNull Builder payload(final @NotNull byte[] payload) {
            this.payload = payload;
            return this;
        }

        public @NotNull Builder correlationData(final @NotNull byte[] correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        public @NotNull Builder retained(final boolean retained) {
            this.retained = retained;
            return this;
        }

        public @NotNull Builder fromRetainedMessage(final boolean fromRetainedMessage) {
            this.fromRetainedMessage = fromRetainedMessage;
            return this;
        }

        public @NotNull Builder duplicateDelivery(final boolean duplicateDelivery) {
            this.duplicateDelivery = duplicateDelivery;
            return this;
        }

        public @NotNull Builder timestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public @NotNull Builder messageExpiryInterval(final long messageExpiryInterval) {
            this.messageExpiryInterval = messageExpiryInterval;
            return this;
        }

        public @NotNull Builder payloadFormatIndicator(final int payloadFormatIndicator) {
            this.payloadFormatIndicator = payloadFormatIndicator;
            return this;
        }

        /**
         * Appends rather than replaces, so each call adds one more property after those already
         * given.
         */
        public @NotNull Builder userProperty(final @NotNull UserPropertyFromXML userProperty) {
            this.userProperties.add(userProperty);
            return this;
        }

        /**
         * Appends, so calling this twice with 5 leaves [5, 5] in the built message.
         */
        public @NotNull Builder subscriptionIdentifier(final int subscriptionIdentifier) {
            this.subscriptionIdentifiers.add(subscriptionIdentifier);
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
         * A PUBLISH needs topic, qos and payload; every message needs queue, type and timestamp.
         */
        public @NotNull QueuedMessageFromXML build() {
            Preconditions.checkNotNull(queueId, "queue id is missing");
            // fromName returns null both for an unknown name and for a type that was never set,
            // since equalsIgnoreCase(null) is false. checkArgument turns that null into
            // IllegalArgumentException, for example "unknown queued message type 'puback'".
            final QueuedMessageType messageType = QueuedMessageType.fromName(type);
            Preconditions.checkArgument(messageType != null, "unknown queued message type '%s'", type);
            // Checked for both kinds, and only after the type is known, so an unknown type is
            // reported ahead of a missing timestamp.
            Preconditions.checkNotNull(timestamp, "timestamp is missing");
            // Only a PUBLISH gets these checks. A PUBREL may have no topic, qos or payload.
            if (messageType == QueuedMessageType.PUBLISH) {
                Preconditions.checkNotNull(topic, "topic is missing");
                Preconditions.checkNotNull(qos, "qos is missing");
                // For example, qos 3 fails with "qos 3 is no valid qos" and qos -1 fails the same
                // way.
                Preconditions.checkArgument(qos >= 0 && qos <= 2, "qos %s is no valid qos", qos);
                Preconditions.checkNotNull(payload, "message is missing");
            }
            return new QueuedMessageFromXML(this, messageType);
        }
    }
}
