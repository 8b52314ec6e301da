package proxy;

import com.google.common.base.Preconditions;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import annotations.NotNull;

/**
 * This class is a simple wrapper around the netty {@link HAProxyTLV} class.
 * TLVs are exposed in a list of {@link HaProxyTlv} objects after a message was
 * decoded with the {@link io.netty.handler.codec.haproxy.HAProxyMessageDecoder}, for example by the HaProxy message pipe.
 */
public class HaProxyTlv {

    private final byte typeByte;
    private final byte[] content;

    public HaProxyTlv(@NotNull byte[] content, byte typeByte) {
        Preconditions.checkNotNull(content, "HAProxyProtocol TLV content must not be null");
        this.content = content;
        this.typeByte = typeByte;
    }

    /**
     * @return The TLV content as an array of bytes.
     */
    public @NotNull byte[] getContent() {
        return this.content;
    }

    /**
     * @return The TLV type - one of the standard ones defined by the HAProxy protocol, such as, for example,
     * {@link HAProxyTLV.Type#PP2_TYPE_SSL}.
     */
    public @NotNull HAProxyTLV.Type getType() {
        return HAProxyTLV.Type.typeForByteValue(typeByte);
    }

    /**
     * @return The TLV type as a single byte.
     */
    public byte getTypeByte() {
        return typeByte;
    }

}
