/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.packets.publish;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * A read-only view of a PUBLISH.
 */
public interface PublishPacket {

    @NotNull String getTopic();

    @NotNull Optional<ByteBuffer> getPayload();
}
