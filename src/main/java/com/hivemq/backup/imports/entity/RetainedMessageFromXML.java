/*
 * JAXB fills each field from the child element of a retained-message element named in its
 * annotation, using field access. The getters expose those fields and decode Base64 when they are
 * called. Boxed fields stay null when their element is absent, which lets RetainedMessageValidator
 * spot a missing qos or expiry. The hivemq version is not read from the element and must be set by
 * the caller through setHivemqVersion.
 */
package com.hivemq.backup.imports.entity;

import annotations.Nullable;

import java.util.Base64;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One "retained-message" element of a retained-messages file, read with JAXB. Message and
 * correlation data are Base64; content type and response topic are Base64 texts; the topic is
 * Base64 when topic-base64 says so.
 */
@XmlRootElement(name = "retained-message")
@XmlAccessorType(XmlAccessType.FIELD)
public class RetainedMessageFromXML {

    @XmlElement(name = "exported-at")
    private Long exportedAt;

    @XmlElement(name = "topic-base64")
    private boolean topicBase64;

    @XmlElement(name = "topic")
    private String topic;

    @XmlElement(name = "timestamp")
    private long timestamp;

    @XmlElement(name = "message")
    private String message;

    @XmlElement(name = "qos")
    private Integer qos;

    @XmlElement(name = "message-expiry-interval")
    private Long messageExpiry;

    @XmlElement(name = "content-type")
    private String contentType;

    @XmlElement(name = "response-topic")
    private String responseTopic;

    @XmlElement(name = "correlation-data")
    private String correlationData;

    @XmlElement(name = "payload-format-indicator")
    private Integer payloadFormatIndicator;

    @XmlElementWrapper(name = "user-properties")
    @XmlElement(name = "user-property")
    private List<UserPropertyFromXML> userProperties;

    @XmlTransient
    private String hivemqVersion;

    /**
     * Decodes on every call when the topic is flagged Base64. Invalid Base64 throws
     * IllegalArgumentException.
     */
    public @Nullable String getTopic() {
        return Base64Text.decodeIf(topicBase64, topic);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @Nullable Long getExportedAt() {
        return exportedAt;
    }

    /**
     * Returns the raw Base64 text. RetainedMessageValidator uses it to check only that a message
     * is present.
     */
    public @Nullable String getMessage() {
        return message;
    }

    public @Nullable byte[] getMessageAsBytes() {
        // trim drops surrounding whitespace such as line breaks around the element text, which the
        // basic decoder would otherwise reject. Invalid Base64 throws IllegalArgumentException.
        return message == null ? null : Base64.getDecoder().decode(message.trim());
    }

    public @Nullable Integer getQos() {
        return qos;
    }

    public @Nullable Long getMessageExpiry() {
        return messageExpiry;
    }

    public @Nullable String getContentTypeDecoded() {
        return Base64Text.decode(contentType);
    }

    public @Nullable String getResponseTopicDecoded() {
        return Base64Text.decode(responseTopic);
    }

    public @Nullable byte[] getCorrelationDataAsBytes() {
        // Decoded the same way as the message, and null when the element is absent.
        return correlationData == null ? null : Base64.getDecoder().decode(correlationData.trim());
    }

    public @Nullable Integer getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @Nullable List<UserPropertyFromXML> getUserProperties() {
        return userProperties;
    }

    public @Nullable String getHivemqVersion() {
        return hivemqVersion;
    }

    public void setHivemqVersion(final @Nullable String hivemqVersion) {
        this.hivemqVersion = hivemqVersion;
    }
}
