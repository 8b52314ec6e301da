/*
 * Checks that ConnectOverloadProtectionHandler passes CONNECTs while its token bucket has tokens,
 * queues a limited number after that, and closes the connections it cannot queue. One shared
 * handler serves seven embedded channels on a listener whose bucket holds 4 tokens. A TestClock
 * gives the bucket factory and the handler a nanosecond time that the test moves by hand. After
 * the clock is pushed past the queue time-out and one channel's scheduled tasks run, the queued
 * channels must be closed without their CONNECT being passed on.
 */
package app.throttle;

import app.config.ConfigReader;
import connect.ConnectMessage;
import connection.ConnectionRejector;
import io.netty.channel.embedded.EmbeddedChannel;
import listener.ListenerConfig;
import listener.ThrottlingProperties;
import org.junit.jupiter.api.Test;
import ratelimit.BucketFactory;
import util.AttributeKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectOverloadProtectionHandlerTest {

    /**
     * Nanosecond time that changes only when the test sets now, so token refills and queue waits
     * do not follow real time.
     */
    private static class TestClock extends SystemClock {
        long now = 1_000_000_000L;

        @Override
        public long currentNanos() {
            return now;
        }
    }

    @Test
    void connectsPastTheBucketAreQueuedThenRejected() throws Exception {
        final TestClock clock = new TestClock();
        final ConnectOverloadProtectionHandler handler = new ConnectOverloadProtectionHandler(
                new BucketFactory(clock), clock, new ConfigReader(new Properties()), new ConnectionRejector());
        // 4 tokens, one more every 10 ms; with the default ratio 2 the queue holds 2 CONNECTs
        final ListenerConfig listener = new ListenerConfig("127.0.0.1", 1883, "tcp", "mqtt",
                new ThrottlingProperties(4, TimeUnit.MILLISECONDS.toNanos(10)));

        final List<EmbeddedChannel> channels = new ArrayList<>();
        // Channels 0 to 3 take the four tokens, channels 4 and 5 fill the queue of 2, and channel
        // 6 finds the queue full.
        for (int i = 0; i < 7; i++) {
            final EmbeddedChannel channel = new EmbeddedChannel();
            channel.attr(AttributeKeys.LISTENER_CONFIG).set(listener);
            channel.pipeline().addLast(handler);
            channel.writeInbound(new ConnectMessage("c" + i, 4, true, 60, null, null, 0, 65535, 0));
            channels.add(channel);
        }

        for (int i = 0; i < 4; i++) {
            assertNotNull(channels.get(i).readInbound(), "CONNECT " + i + " has a token");
        }
        for (int i = 4; i < 6; i++) {
            assertNull(channels.get(i).readInbound());
            assertTrue(channels.get(i).isOpen(), "CONNECT " + i + " is queued");
            // A queued channel has auto-read switched off while it waits.
            assertFalse(channels.get(i).config().isAutoRead());
        }
        assertFalse(channels.get(6).isOpen(), "the queue is full: Too many connects");

        // the queued CONNECTs wait longer than the queue time-out (20 ms × 2 × 2) and are closed
        clock.now += TimeUnit.MILLISECONDS.toNanos(100);
        // The 30 ms real sleep lets tasks scheduled on channel 0's embedded loop fall due before
        // they are run; the clock jump makes the queued CONNECTs older than the time-out.
        Thread.sleep(30);
        channels.get(0).runScheduledPendingTasks();
        for (int i = 4; i < 6; i++) {
            assertFalse(channels.get(i).isOpen(), "queued CONNECT " + i + " timed out");
            assertNull(channels.get(i).readInbound());
        }
    }
}
