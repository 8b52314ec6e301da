package rows;

import annotations.NotNull;
import annotations.Nullable;

import events.EventPayload;

import metadata.Headers;

import retained.RetainedMessage;

/**
 * A retained message as the export reads it: the stored fields under the names of the backup
 * file. The store's constructor order is payload, qos, payload id, message expiry, user
 * properties, response topic, content type, correlation data, payload format indicator (as
 * BackupImporterImpl builds it). A stored message is never a deleted row.
 */
public class RetainedMessageRow extends RetainedMessage {

    private RetainedMessageRow(final @NotNull RetainedMessage message) {
        super(message.getPayload(), message.getQos(), message.getPayloadId(), message.getTimestamp(),
                message.getTags(), message.getClientId(), message.getTopic(), message.getCorrelationId(),
                message.getHeaders());
    }

    /**
     * @return the message as a row, null for null
     */
    public static @Nullable RetainedMessageRow of(final @Nullable RetainedMessage message) {
        if (message == null || message instanceof RetainedMessageRow) {
            return (RetainedMessageRow) message;
        }
        return new RetainedMessageRow(message);
    }

    public boolean isDeleted() {
        return false;
    }

    public byte[] getMessage() {
        return getPayload();
    }

    public long getMessageExpiryInterval() {
        return getTimestamp();
    }

    public @Nullable String getResponseTopic() {
        return getClientId();
    }

    public @Nullable String getContentType() {
        return getTopic();
    }

    public @Nullable byte[] getCorrelationData() {
        return getCorrelationId();
    }

    public @Nullable Headers getPayloadFormatIndicator() {
        return getHeaders();
    }

    public @Nullable EventPayload getUserProperties() {
        return getTags();
    }
}
