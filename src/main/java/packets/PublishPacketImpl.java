/*
 * Takes the topic and the payload bytes of a PublishMessage once, at construction, and serves them
 * to extensions, giving the payload only as a read-only buffer.
 */
package packets;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import java.nio.ByteBuffer;
import java.util.Optional;

import publish.PublishMessage;

/**
 * A read-only view of a stored message for extensions.
 */
public class PublishPacketImpl implements PublishPacket {

    private final @NotNull String topic;
    private final byte[] payload;

    public PublishPacketImpl(final @NotNull PublishMessage message) {
        this.topic = message.getTopic();
        this.payload = message.getPayload();
    }

    @Override
    public @NotNull String getTopic() {
        return topic;
    }

    @Override
    public @NotNull Optional<ByteBuffer> getPayload() {
        // Each call wraps the array in a new read-only buffer at position 0, so readers do not
        // disturb each other. A null payload gives an empty Optional.
        return Optional.ofNullable(payload).map(bytes -> ByteBuffer.wrap(bytes).asReadOnlyBuffer());
    }
}
