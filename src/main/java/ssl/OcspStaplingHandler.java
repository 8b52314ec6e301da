package ssl;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.ReferenceCountedOpenSslEngine;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.EventExecutor;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLEngine;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import annotations.Nullable;
import certificate.CertificateId;

/**
 * The OCSP stapling handler. It sets the OCSP response on the SSL engine and holds back
 * read events until this has been done.
 */
public class OcspStaplingHandler extends ChannelDuplexHandler implements FutureCallback, Runnable {

    private final static @NotNull Logger logger = LoggerFactory.getLogger(OcspStaplingHandler.class);

    /**
     * The local OCSP cache.
     */
    private final @NotNull OcspResponseCache cache;

    private final @NotNull CertificateId certId;

    /**
     * The channel context - only set after the handler has been added to a pipeline.
     */
    private volatile @Nullable ChannelHandlerContext context;

    /**
     * A list of pending inbound events.
     */
    private final @NotNull Queue<PendingEvent> pendingEvents = new LinkedList<>();

    /**
     * The OCSP response as attached by a fetch task.
     */
    private volatile @Nullable OCSPResp response;

    /**
     * The inbound flag, indicating whether we can fire events or not.
     */
    private boolean ready = false;

    public OcspStaplingHandler(@NotNull OcspResponseCache cache,
                               @NotNull CertificateId certId) {
        this.cache = cache;
        this.certId = certId;
    }

    /***
     * We need to get (in non-blocking mode!) the OCSP response, and add it to the SSL handler.
     * This might take a bit, and read-events on the channel might be fired already,
     * while the stapled OCSP response needs to be added to the SSL handler first.
     * <p>
     * To keep things tight and tidy, we collect each read-event, and fire them into the pipeline once the OCSP response
     * bytes have been added.
     */

    @Override
    public void handlerAdded(@NotNull ChannelHandlerContext ctx) {
        this.context = ctx;
        Futures.addCallback(this.cache.getOcspResponse(this.certId), this, MoreExecutors.directExecutor());
    }

    @Override
    public void handlerRemoved(@NotNull ChannelHandlerContext ctx) {
        PendingEvent event;
        while ((event = this.pendingEvents.poll()) != null) {
            if (event instanceof ReadEvent) {
                ReferenceCountUtil.release(((ReadEvent) event).message);
            }
        }
    }

    @Override
    public void channelRead(@NotNull ChannelHandlerContext ctx, @NotNull Object msg) {
        if (!this.ready || !this.pendingEvents.isEmpty()) {
            this.pendingEvents.offer(new ReadEvent(msg));
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void channelReadComplete(@NotNull ChannelHandlerContext ctx) {
        if (!this.ready || !this.pendingEvents.isEmpty()) {
            this.pendingEvents.offer(new ReadCompleteEvent());
        } else {
            ctx.fireChannelReadComplete();
        }
    }

    @Override
    public void onSuccess(@Nullable Object result) {
        onOcspResponse((OCSPResp) result);
    }

    /**
     * This method is triggered, when a successful OCSP response future is complete.
     *
     * @param response The response.
     */
    public void onOcspResponse(@Nullable OCSPResp response) {
        this.applyResponse(response);
    }

    /**
     * This method is triggered, when the OCSP response future has failed with an exception.
     *
     * @param t the exception cause.
     */
    @Override
    public void onFailure(@NotNull Throwable t) {
        this.applyResponse(null);
    }

    /**
     * This method applies the response to the channel.
     *
     * @param resp The response.
     */
    private void applyResponse(@Nullable OCSPResp resp) {
        // Assert the channel has been added to a pipeline and initialized
        ChannelHandlerContext context = this.context;
        Preconditions.checkNotNull(context);

        // If the handler has been removed from the context afterwards
        // we skip any further ops.
        if (context.isRemoved()) return;

        // The future may be completed outside of the event loop.
        // We have to redirect the request to the event loop.
        this.response = resp;
        EventExecutor executor = context.executor();
        if (executor.inEventLoop()) {
            run();
        } else {
            try {
                executor.execute(this);
            } catch (RejectedExecutionException e) {
                // The event loop does not accept tasks anymore, so we ignore this.
            }
        }
    }

    /**
     * This method is executed by the event loop.
     */
    @Override
    public void run() {
        // Assert the channel has been added to a pipeline and initialized
        ChannelHandlerContext context = this.context;
        Preconditions.checkNotNull(context);

        // If the handler has been removed from the context afterwards
        // we skip any further ops.
        if (context.isRemoved()) return;

        // Get the response already published and staple it into the handshake response.
        OCSPResp resp = this.response;
        if (resp != null) {
            ChannelHandler sslHandler = context.pipeline().get("ssl_handler");
            Preconditions.checkState(sslHandler instanceof SslHandler);
            SSLEngine engine = ((SslHandler) sslHandler).engine();
            Preconditions.checkState(engine instanceof ReferenceCountedOpenSslEngine);
            ReferenceCountedOpenSslEngine openSslEngine = (ReferenceCountedOpenSslEngine) engine;

            try {
                //set the OCSP response
                byte[] encodedResp = resp.getEncoded();
                openSslEngine.setOcspResponse(encodedResp);
            } catch (IOException e) {
                logger.warn("Error while encoding OCSP response.");
                logger.debug("Original exception: ", e);
            }
        }

        // Pass on the possibly pending read events to the next handler.
        PendingEvent event;
        while ((event = this.pendingEvents.poll()) != null) {
            event.fire(context);
        }

        // Set the channel as ready
        this.ready = true;

        // We are done and do not need the handler anymore - next read-event will be handled by the remaining pipeline
        context.pipeline().remove(this);
    }

    private interface PendingEvent {

        /**
         * Fires the event back into the pipeline.
         *
         * @param context The context of this handler.
         */
        void fire(@NotNull ChannelHandlerContext context);

    }

    private static class ReadCompleteEvent implements PendingEvent {

        @Override
        public void fire(@NotNull ChannelHandlerContext context) {
            context.fireChannelReadComplete();
        }

    }

    private static class ReadEvent implements PendingEvent {

        @NotNull
        final Object message;

        ReadEvent(@NotNull Object message) {
            this.message = message;
        }

        @Override
        public void fire(@NotNull ChannelHandlerContext context) {
            context.fireChannelRead(this.message);
        }

    }

}
