package proxy;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.List;

/**
 * This class tries to detect whether an incoming connection attempt is addressed with the HaProxy
 * protocol or not. If so, it will install the HaProxy handler into the channel's pipeline.
 * The handler adds the necessary information to the channel with its attributes.
 */
public class ProxyProtocolDetector extends ByteToMessageDecoder {

    /**
     * We try to detect the PROXY protocol header at the start of the connection
     * (before the HTTP or MQTT decoder, and before the TLS handshake on a TLS listener).
     *
     * @param ctx The channel handler context.
     * @param in  The input data.
     * @param out The 'output'. Not used.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {

        boolean isProxyConnection = false;
        in.markReaderIndex();  // reset later, if necessary ...
        int readBytes = 0;

        //Try to detect HAProxy connections (v1 "PROXY" or the 12 byte v2 signature)
        if (in.readableBytes() >= 1) {
            byte P = in.readByte(); readBytes++;

            isProxyConnection = Byte.compare(P, (byte) 80) == 0;
            if (!isProxyConnection && Byte.compare(P, (byte) 13) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (in.readableBytes() >= 1) {
            byte R = in.readByte(); readBytes++;

            isProxyConnection = isProxyConnection && Byte.compare(R, (byte) 82) == 0;
            if (!isProxyConnection && Byte.compare(R, (byte) 10) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (in.readableBytes() >= 1) {
            byte O = in.readByte(); readBytes++;

            isProxyConnection = isProxyConnection && Byte.compare(O, (byte) 79) == 0;
            if (!isProxyConnection && Byte.compare(O, (byte) 13) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (in.readableBytes() >= 1) {
            byte X = in.readByte(); readBytes++;

            isProxyConnection = isProxyConnection && Byte.compare(X, (byte) 88) == 0;
            if (!isProxyConnection && Byte.compare(X, (byte) 10) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (in.readableBytes() >= 1) {
            byte Y = in.readByte(); readBytes++;

            isProxyConnection = isProxyConnection && Byte.compare(Y, (byte) 89) == 0;
            if (!isProxyConnection && Byte.compare(Y, (byte) 0) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 13) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 10) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 81) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 85) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 73) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 84) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }
        if (!isProxyConnection && in.readableBytes() >= 1) {
            readBytes++;
            if (Byte.compare(in.readByte(), (byte) 10) != 0) {
                abandonDetection(ctx, in);
                return;
            }
        }

        in.resetReaderIndex();
        if ((isProxyConnection && readBytes == 5) || readBytes == 12) {
            installProxyHandlers(ctx);
            ctx.pipeline().remove(this);
        }
    }

    /**
     * This method add the HaProxy handlers into the channel pipeline,
     * so that we can access the forwarded information.
     *
     * @param ctx The channel handler context.
     */
    private void installProxyHandlers(ChannelHandlerContext ctx) {
        boolean http = ctx.pipeline().get(HttpServerCodec.class) != null;
        if (ctx.pipeline().get("ssl_handler") != null) {
            // on a TLS listener the header comes before the handshake
            ctx.pipeline().addAfter(ctx.name(), "proxy_protocol_handler", new HAProxyMessageDecoder());
        } else if (http) {
            ctx.pipeline().addBefore("http_server_codec", "proxy_protocol_handler", new HAProxyMessageDecoder());
        } else {
            ctx.pipeline().addBefore("mqtt_message_decoder", "proxy_protocol_handler", new HAProxyMessageDecoder());
        }
        ctx.pipeline().addAfter("proxy_protocol_handler", "proxy_message_handler", new HaProxyMessageHandler());
    }

    /**
     * When the connection is abandoned, this method removes this handler from the pipeline
     *
     * @param ctx The channel handler context.
     * @param in  The input buffer.
     */
    private void abandonDetection(ChannelHandlerContext ctx, ByteBuf in) {
        in.resetReaderIndex();
        ctx.pipeline().remove(this);
    }

}
