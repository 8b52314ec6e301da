/*
 * Decides whether one retained message from a backup file may be imported. The fields are checked
 * in a fixed order, and the first one that fails is logged at debug level together with the file
 * name and the method returns false. Only a message that passes every check returns true.
 */
package com.hivemq.backup.imports.entity;

import annotations.NotNull;

import app.config.ConfigurationProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a retained message read from a backup before it is imported: topic, message, qos and
 * expiry present, qos 0 to 2, no wildcard in the topic.
 */
public final class RetainedMessageValidator {

    private static final Logger logger = LoggerFactory.getLogger(RetainedMessageValidator.class);

    private RetainedMessageValidator() {
    }

    public static boolean validateRetainedMessage(final @NotNull RetainedMessageFromXML message,
                                                  final @NotNull ConfigurationProvider context,
                                                  final @NotNull String fileName) {
        final String invalid;
        // The topic is already decoded here when it is flagged Base64. A flagged topic that fails
        // to decode makes getTopic throw, so the exception leaves this method instead of a false
        // result.
        if (message.getTopic() == null || message.getTopic().isEmpty()) {
            invalid = "topic";
        } else if (message.getTopic().contains("#") || message.getTopic().contains("+")) {
            invalid = "topic";
        } else if (message.getMessage() == null) {
            invalid = "message";
        } else if (message.getQos() == null || message.getQos() < 0 || message.getQos() > 2) {
            invalid = "qos";
        } else if (message.getMessageExpiry() == null) {
            invalid = "message-expiry-interval";
        } else {
            return true;
        }
        logger.debug("Retained message from file '{}' has no valid '{}' and will not be imported.", fileName, invalid);
        return false;
    }
}
