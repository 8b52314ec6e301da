/*
 * Rate-limits CONNECT messages per listener with a token bucket: on a listener's first CONNECT a
 * ThrottleState is built holding the bucket, a queue of waiting connects, and a queue limit and
 * timeout derived from configuration. A CONNECT that gets a token goes on down the pipeline; one
 * that does not suspends reads on its channel and is queued, or its channel is closed when the
 * queue is full. A drain task on an event loop periodically closes connects that waited past the
 * timeout and retries the oldest remaining one. Other messages pass through untouched.
 */
package app.throttle;

import com.google.common.base.Optional;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.config.ConfigReader;

import listener.ListenerConfig;
import listener.ThrottlingProperties;

import exceptions.MissingThrottlingException;

import connection.ConnectionRejector;

import connect.ConnectMessage;

import util.AttributeKeys;

import ratelimit.BucketFactory;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import java.util.Deque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;

@LazySingleton
@ChannelHandler.Sharable
public class ConnectOverloadProtectionHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ConnectOverloadProtectionHandler.class);

    /**
     * Channel attribute marking that this handler turned auto-read off, so reads are resumed only
     * for channels it suspended.
     */
    static final AttributeKey<Boolean> readSuspendedKey = AttributeKey.valueOf("ConnectOverloadProtectionHandler.READ_SUSPENDED");

    /**
     * One throttle per listener config, created through computeIfAbsent, so all channels of a
     * listener share its bucket and queue.
     */
    private final ConcurrentMap<ListenerConfig, ThrottleState> connectionStates = new ConcurrentHashMap<>();

    private final BucketFactory bucketFactory;
    private final SystemClock clock;
    private final ConfigReader config;
    private final ConnectionRejector eventLogger;

    @Inject
    ConnectOverloadProtectionHandler(
            final BucketFactory bucketFactory,
            final SystemClock clock,
            final ConfigReader config,
            final ConnectionRejector eventLogger) {

        this.bucketFactory = bucketFactory;
        this.clock = clock;
        this.config = config;
        this.eventLogger = eventLogger;
    }

    /**
     * Creates the token bucket and the queue for the CONNECT throttling of a listener and schedules the task that
     * drains the queue on the channel's event loop.
     */
    private @NotNull ThrottleState createThrottle(final ChannelHandlerContext ctx, final ListenerConfig listenerConfig) {

        final Optional<ThrottlingProperties> throttlingPropertiesOptional = listenerConfig.getThrottlingProperties();

        if (!throttlingPropertiesOptional.isPresent()) {
            logger.error("No CONNECT throttling properties present for listener {}", listenerConfig);
            throw new MissingThrottlingException();
        }

        final ThrottlingProperties properties = throttlingPropertiesOptional.get();
        // The drain task is bound to the event loop of the channel whose CONNECT created the state
        // and serves every channel of that listener.
        final ScheduledExecutorService executor = ctx.channel().eventLoop();
        final ConcurrentLinkedDeque<QueuedConnect> queue = new ConcurrentLinkedDeque<>();
        final TokenBucket bucket = this.bucketFactory.create(properties);

        // The retry period in nanoseconds is the refill interval scaled and rounded up, e.g.
        // 1,000,000 ns at factor 1.5 gives 1,500,000 ns.
        final long retryInterval = (long) Math.ceil(bucket.getRefillInterval() * this.config.getDouble("connect_throttling.feedback_to_time_between"));
        // The queue limit is the capacity divided by the configured ratio, rounded down, e.g.
        // capacity 100 and ratio 4 allow 25 queued connects.
        final long queueLimit = (long) Math.floor(bucket.getCapacity() / this.config.getDouble("connect_throttling.inflight_to_queue"));
        // The timeout is about the time to drain a full queue at one retry per period, e.g.
        // 1,500,000 ns × 25 × 2 = 75,000,000 ns.
        final long queueTimeout = (long) Math.ceil(retryInterval * queueLimit * this.config.getDouble("connect_throttling.timeout_factor"));
        final ThrottleState throttle = new ThrottleState(bucket, queue, queueLimit, queueTimeout, this);

        // First run after 1 ns, then every retryInterval ns; each run returns at once while the
        // queue is empty.
        executor.scheduleAtFixedRate(new ThrottleDrainTask(this, throttle, eventLogger), 1L, retryInterval, TimeUnit.NANOSECONDS);

        return throttle;
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {

        if (msg instanceof ConnectMessage) {

            final ListenerConfig listenerConfig = ctx.channel().attr(AttributeKeys.LISTENER_CONFIG).get();
            // An exception from createThrottle leaves no mapping in computeIfAbsent, so the next
            // CONNECT on that listener tries again.
            final ThrottleState state = this.connectionStates.computeIfAbsent(listenerConfig, key -> createThrottle(ctx, key));

            // A fresh CONNECT uses one instant for both the token timestamp and the queue time;
            // connects retried later keep their first queue time.
            long now = this.clock.currentNanos();
            throttleConnect(ctx, msg, now, now, state);
            return;
        }

        // Only non-CONNECT messages are forwarded here; a CONNECT is forwarded by throttleConnect
        // once it gets a token.
        super.channelRead(ctx, msg);
    }

    /**
     * Called first from channelRead and later from the drain task on the channel's own event loop,
     * so one connect may pass through here several times.
     */
    private void throttleConnect(
            final ChannelHandlerContext ctx,
            final Object msg,
            final long timestamp,
            final long queuedAt,
            final ThrottleState throttle) throws Exception {

        final TokenBucket bucket = throttle.getBucket();
        final Deque<QueuedConnect> queue = throttle.getQueue();
        // getInterval returns the queue limit that createThrottle passed in.
        final long limit = throttle.getInterval();

        if (bucket.tryConsume(timestamp)) {

            //Cancel read suspension
            if (ctx.channel().attr(readSuspendedKey).get() != null && ctx.channel().attr(readSuspendedKey).get()) {
                resumeReads(ctx);
            }

            // Passes the CONNECT to the next handler only after a token was taken.
            super.channelRead(ctx, msg);
            return;
        }

        //Suspend inbound traffic
        suspendReads(ctx);

        //Throttle connect
        if (queue.size() >= limit) {
            // A full queue rejects this CONNECT through the rejector and closes the channel
            // instead of queuing it.
            this.eventLogger.reject(ctx.channel(), "Too many connects");
            ctx.close();
            return;
        }
        // The drain polls from the head, so connects are retried in queue order; a retried connect
        // that again finds no token goes back to the tail.
        queue.addLast(new QueuedConnect(queuedAt, ctx, (ConnectMessage) msg));
    }

    /**
     * The attribute is set with auto-read off so throttleConnect knows to call resumeReads when
     * this channel later gets a token.
     */
    private void suspendReads(final ChannelHandlerContext ctx) {
        ctx.channel().attr(readSuspendedKey).set(true);
        ctx.channel().config().setAutoRead(false);
    }

    private void resumeReads(final ChannelHandlerContext ctx) {
        ctx.channel().attr(readSuspendedKey).set(false);
        ctx.channel().config().setAutoRead(true);
    }

    public SystemClock getClock() {
        return this.clock;
    }

    /* classes */

    private static class ThrottleDrainTask implements Runnable {

        /**
         * Hands each surviving connect back to its own channel's event loop.
         */
        private final ConnectOverloadProtectionHandler handler;
        private final ThrottleState state;
        private final ConnectionRejector eventLogger;

        ThrottleDrainTask(final ConnectOverloadProtectionHandler handler, final ThrottleState state, final ConnectionRejector eventLogger) {
            this.handler = handler;
            this.state = state;
            this.eventLogger = eventLogger;
        }

        @Override
        public void run() {

            final Deque<QueuedConnect> queue = this.state.getQueue();

            // With nothing queued the clock is not read.
            if (queue.isEmpty()) {
                return;
            }

            final long time = this.state.getHandler()
                    .getClock()
                    .currentNanos();

            // Connects are taken oldest first; each that waited past the timeout since first
            // queued is rejected and closed, so one run can discard many but retries at most one.
            QueuedConnect connect = queue.pollFirst();

            // progress possibly overrun slots in queue
            while (connect != null && time - connect.getEnqueuedAt() > this.state.getTimeout()) {

                // we did not progress the connection within the adjusted timeout, reject it

                this.eventLogger.reject(connect.getContext().channel(), "Connection timed out");
                connect.getContext().close();

                // fetch next
                connect = queue.pollFirst();
            }

            // The surviving connect is already off the queue; throttleConnect either forwards it
            // or appends it again with its original queue time.
            if (connect != null) {

                final QueuedConnect request = connect;
                // Scheduling on the connect's own event loop keeps pipeline calls on that
                // channel's thread, since the drain task may run on another channel's loop.
                request.getContext().channel().eventLoop().schedule(
                        () -> {
                            try {
                                this.handler.throttleConnect(request.getContext(),
                                        request.getRequest(),
                                        this.state.getHandler().getClock().currentNanos(),
                                        request.getEnqueuedAt(),
                                        this.state);
                            } catch (Exception e) {
                                // Failures are raised on the connect's pipeline instead of
                                // escaping the scheduled task.
                                request.getContext().fireExceptionCaught(e);
                            }
                        }, 1, TimeUnit.NANOSECONDS);
            }
        }
    }

    /**
     * A waiting CONNECT with its context and the time it was first queued, from which the timeout
     * is measured.
     */
    private static class QueuedConnect {

        final long enqueuedAt;

        final ChannelHandlerContext context;

        final ConnectMessage request;

        private QueuedConnect(final long enqueuedAt, final ChannelHandlerContext context, final ConnectMessage request) {
            this.enqueuedAt = enqueuedAt;
            this.context = context;
            this.request = request;
        }

        public long getEnqueuedAt() {
            return this.enqueuedAt;
        }

        public ChannelHandlerContext getContext() {
            return this.context;
        }

        public ConnectMessage getRequest() {
            return this.request;
        }
    }

    /**
     * Per-listener bucket, queue, queue limit and timeout, plus the handler whose clock the drain
     * task reads.
     */
    private static class ThrottleState {

        final TokenBucket bucket;

        final Deque<QueuedConnect> queue;

        private final long interval;

        private final long timeout;

        private final ConnectOverloadProtectionHandler handler;

        private ThrottleState(final TokenBucket bucket, final Deque<QueuedConnect> queue, final long interval, final long timeout, final ConnectOverloadProtectionHandler handler) {
            this.bucket = bucket;
            this.queue = queue;
            this.interval = interval;
            this.timeout = timeout;
            this.handler = handler;
        }

        public TokenBucket getBucket() {
            return this.bucket;
        }

        public Deque<QueuedConnect> getQueue() {
            return this.queue;
        }

        public long getInterval() {
            return this.interval;
        }

        public long getTimeout() {
            return this.timeout;
        }

        public ConnectOverloadProtectionHandler getHandler() {
            return this.handler;
        }
    }
}
