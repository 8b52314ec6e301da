package app.publish.credit;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.auth.parameter.OverloadProtectionThrottlingLevel;

import publish.PublishMessage;

import util.AttributeKeys;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.inject.Inject;

import annotations.NotNull;

/**
 * Responsible for consuming the publish credits of clients whose channel is subject to throttling.
 */
@LazySingleton
@ChannelHandler.Sharable
public class OverloadProtectionHandler extends ChannelInboundHandlerAdapter {

    //Responsible for decrementing the number of credits that a client has available.
    @NotNull
    private final PublishCreditService overloadProtection;

    /**
     * Constructs a new Overload Protection Handler.
     * @param overloadProtection which is responsible for decrementing the number of credits that a client has
     *                                     available.
     */
    @Inject
    public OverloadProtectionHandler(final @NotNull PublishCreditService overloadProtection) {
        this.overloadProtection = overloadProtection;
    }

    /**
     * When a channel is closed, we remove the associated client from the client map.
     */
    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        // The finally block ensures the inactive event propagates even if removing the client
        // throws.
        try {
            overloadProtection.removeClient(ctx.channel());
        } finally {
            super.channelInactive(ctx);
        }
    }

    /**
     * Consumes the credits of the client for each publish, unless the channel's throttling level is NONE.
     * @param ctx represents the context of the client's channel.
     * @param msg  represents the message on which to consume client credits.
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, @NotNull final Object msg) throws Exception {
        // The message is always forwarded, so this handler never drops a publish. It only charges
        // credits, which may switch auto-read off.
        try {
            if (!(msg instanceof PublishMessage)) {
                return;
            }

            final OverloadProtectionThrottlingLevel level = ctx.channel().attr(AttributeKeys.OVERLOAD_THROTTLING_LEVEL).get();
            // An unset level is null, which is not NONE, so such channels are charged too.
            if (level != OverloadProtectionThrottlingLevel.NONE) {
                overloadProtection.consumeCredits(ctx.channel(), (PublishMessage) msg);
            }

        } finally {
            super.channelRead(ctx, msg);
        }
    }
}
