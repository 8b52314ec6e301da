/*
 * Drives OverloadProtectionHandler on an EmbeddedChannel backed by a real
 * ThrottlingPublishCreditService, configured so that one QoS 0 PUBLISH costs all of a client's
 * credits. The test waits for the service's first refill and then sends the publish. It expects
 * the handler to switch off auto-read on the channel while still passing the message on.
 */
package app.publish.credit;

import app.config.ConfigReader;
import cluster.dispatch.NodeIdentity;
import com.codahale.metrics.MetricRegistry;
import cpu.CpuLoadMonitor;
import io.netty.channel.embedded.EmbeddedChannel;
import memory.MemoryLoadMonitor;
import mqtt.Qos;
import org.junit.jupiter.api.Test;
import publish.PublishFactory;
import publish.PublishMessage;
import util.AttributeKeys;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverloadProtectionHandlerTest {

    @Test
    void clientWithoutCreditsStopsBeingRead() throws Exception {
        final Properties settings = new Properties();
        // a publish costs processors × 8 / processors = 8 credits; a client starts with 8
        settings.setProperty("publish.cost.default", String.valueOf(Runtime.getRuntime().availableProcessors()));
        settings.setProperty("initial.client-credits.publish", "8");
        // With this long refill interval, only the immediate first refill happens while the test
        // runs, so no credits come back after the publish.
        settings.setProperty("publish.service.add-credits.rate", "3600000");
        final MetricRegistry metrics = new MetricRegistry();
        final ThrottlingPublishCreditService credits = new ThrottlingPublishCreditService(new ConfigReader(settings),
                new CpuLoadMonitor(), new MemoryLoadMonitor(), metrics, new NodeIdentity("n1"));
        // the first refill runs at once (and then hourly); it reports the initial credits as average
        for (int i = 0; i < 100 && metrics.getGauges().values().stream().noneMatch(g -> Integer.valueOf(8).equals(g.getValue())); i++) {
            // Polls at most 100 times at 10 ms, about one second, for a gauge showing 8; the test
            // goes on once the loop ends, whether or not one was seen.
            Thread.sleep(10);
        }

        final EmbeddedChannel channel = new EmbeddedChannel(new OverloadProtectionHandler(credits));
        channel.attr(AttributeKeys.CLIENT_ID).set("client");
        final PublishMessage publish = new PublishFactory.PublishBuilder()
                .topic("a/b").qos(Qos.AT_MOST_ONCE).payload(new byte[]{1}).timestamp(System.currentTimeMillis()).build();

        // Auto-read starts switched on, so the later assertion shows that handling this one
        // publish turned it off.
        assertTrue(channel.config().isAutoRead());
        channel.writeInbound(publish);

        assertFalse(channel.config().isAutoRead());
        // the publish is still handed on
        assertSame(publish, channel.readInbound());
    }
}
