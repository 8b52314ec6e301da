/*
 * Wraps the given PublishMessage in a PublishPacketImpl once, at construction, so each call to
 * getPublish returns that same packet object.
 */
package app.consumer2;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;

import packets.PublishPacketImpl;

import publish.PublishMessage;

public class ConsumerInputImpl implements ConsumerInput {

    @NotNull
    private final PublishPacket publish;

    public ConsumerInputImpl(@NotNull final PublishMessage existingMessage) {
        this.publish = new PublishPacketImpl(existingMessage);
    }

    @Override
    @NotNull
    public PublishPacket getPublish() {
        return publish;
    }
}
