package ssl;

import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import connection.ConnectionRejector;

/**
 * Handler to check for wrongly use SSL connections to a non SSL listener socket.
 */
public class SslOnNonSslListenerHandler extends ByteToMessageDecoder {

    private static final Logger logger = LoggerFactory.getLogger(SslOnNonSslListenerHandler.class);

    private final ConnectionRejector rejector;

    @Inject
    public SslOnNonSslListenerHandler(ConnectionRejector rejector) {
        this.rejector = rejector;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        //`MQTT` protocol is located after 7 bytes!
        if (in.readableBytes() < 11) {
            return;
        }

        //SSL indicator
        final boolean ssl = SslHandler.isEncrypted(in);

        final boolean isMqttConnect =
                in.getUnsignedByte(0) == 16;   //0x10 for MQTT CONNECT
        final boolean hasMqttProtocolName =
                in.getUnsignedByte(7) == 77    //0x4D -> M
                        && in.getUnsignedByte(8) == 81 //0x51 -> Q
                        && in.getUnsignedByte(9) == 84 //0x54 -> T
                        && in.getUnsignedByte(10) == 84; //0x54 -> T

        if (ssl && (!isMqttConnect || !hasMqttProtocolName)) {
            logger.debug("SSL connection on non-SSL listener, dropping connection.");
            in.clear();
            rejector.reject(ctx.channel(), "SSL connection to non-SSL listener");
            ctx.close();
            return;
        }
        ctx.pipeline().remove(this);
    }

}
