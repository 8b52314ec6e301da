package proxy;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyProxiedProtocol;
import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.AttributeKeys;

/**
 * An {@link io.netty.channel.ChannelInboundHandler} only for processing HA PROXY events
 * which is added to the channel pipeline together with the haproxy message decoder.
 * <p>
 * As HaProxy only sends one event per connection, this handler removes itself from the channel pipeline
 * after this event was processed.
 * After handling, the passed information will be available as HaProxy attributes in the channel,
 * see {@link AttributeKeys}.
 */
public class HaProxyMessageHandler extends SimpleChannelInboundHandler {
    private static final Logger logger = LoggerFactory.getLogger(HaProxyMessageHandler.class);

    protected void handleMessage(ChannelHandlerContext ctx, HAProxyMessage msg) {
        switch (msg.protocolVersion()) {
            case V1:
                handleV1(ctx, msg);
                break;
            case V2:
                handleV2(ctx, msg);
                break;
            default:
                break;
        }
        ctx.pipeline().remove(this);
    }

    private void handleV2(ChannelHandlerContext ctx, HAProxyMessage msg) {
        if (msg.proxiedProtocol() == HAProxyProxiedProtocol.UNKNOWN) {
            if (logger.isTraceEnabled()) {
                logger.trace("PROXY protocol with type UNKNOWN, ignoring passed information");
            }
        } else {
            forwardAttributes(ctx, msg);
        }
    }

    private void handleV1(ChannelHandlerContext ctx, HAProxyMessage msg) {
        // v1 has no LOCAL command; "PROXY UNKNOWN" is its way to pass no addresses.
        if (msg.proxiedProtocol() == HAProxyProxiedProtocol.UNKNOWN) {
            if (logger.isTraceEnabled()) {
                logger.trace("PROXY protocol with type UNKNOWN, ignoring passed information");
            }
        } else {
            forwardAttributes(ctx, msg);
        }
    }

    /**
     * Copies the information sent by HaProxy into the different channel attributes, see
     * {@link AttributeKeys}.
     *
     * @param ctx The Netty channel handler context.
     * @param msg The message received from HaProxy.
     */
    private void forwardAttributes(ChannelHandlerContext ctx, HAProxyMessage msg) {
        ctx.channel().attr(AttributeKeys.PROXY_ENABLED).set(true);
        ctx.channel().attr(AttributeKeys.PROXY_SOURCE_ADDRESS).set(msg.sourceAddress());
        ctx.channel().attr(AttributeKeys.PROXY_SOURCE_PORT).set(msg.sourcePort());
        ctx.channel().attr(AttributeKeys.PROXY_DESTINATION_ADDRESS).set(msg.destinationAddress());
        ctx.channel().attr(AttributeKeys.PROXY_DESTINATION_PORT).set(msg.destinationPort());
        ctx.channel().attr(AttributeKeys.PROXY_PROTOCOL).set(describeProtocol(msg));
        ctx.channel().attr(AttributeKeys.PROXY_TLVS).set(parseTlvs(msg));
        if (logger.isTraceEnabled()) {
            logger.trace("PROXY protocol received [version: {}, source {}:{}, " +
                            "destination {}:{}, ip-protocol-version {}, tlvs: {}]",
                    msg.protocolVersion().toString(),
                    msg.sourceAddress(), msg.sourcePort(),
                    msg.destinationAddress(), msg.destinationPort(),
                    describeProtocol(msg), Arrays.toString(msg.tlvs().toArray()));
        }
    }

    /**
     * Parses HAProxy TLVs into a list of {@link HaProxyTlv} objects.
     *
     * @param msg The message received from HaProxy.
     * @return The parsed list if TLVs.
     */
    private List<HaProxyTlv> parseTlvs(HAProxyMessage msg) {
        List<HAProxyTLV> tlvs = msg.tlvs();
        ImmutableList.Builder<HaProxyTlv> builder = ImmutableList.builder();
        for (HAProxyTLV tlv : tlvs) {
            ByteBuf contentByteBuf = tlv.content();
            byte[] content = new byte[contentByteBuf.readableBytes()];
            contentByteBuf.readBytes(content);
            byte typeByte = tlv.typeByteValue();
            HaProxyTlv haProxyTlv = new HaProxyTlv(content, typeByte);
            builder.add(haProxyTlv);
        }
        return builder.build();
    }

    /**
     * Creates a readable description out of the HAProxy protocol as a string.
     *
     * @param msg The HAProxy message.
     * @return The readable description.
     */
    private String describeProtocol(HAProxyMessage msg) {
        switch (msg.proxiedProtocol()) {
            case UNKNOWN:
                return "UNKNOWN";
            case UDP6:
                return "IPv6 UDP";
            case UDP4:
                return "IPv4 UDP";
            case TCP6:
                return "IPv6 TCP";
            case TCP4:
                return "IPv4 TCP";
            case UNIX_STREAM:
                return "UNIX STREAM";
            case UNIX_DGRAM:
                return "UNIX_DGRAM";
            default:
                return "";
        }
    }


    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object o) {
        handleMessage(channelHandlerContext, (HAProxyMessage) o);
    }

}
