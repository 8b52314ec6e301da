package app.publish.credit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import com.google.inject.Injector;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import java.io.File;
import mqtt.Qos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishFactory;
import publish.PublishMessage;

/**
 * A lone node as the start wires it: the cost of the publishes of a topic is recorded once they are
 * handed to their subscribers, so a new client's retained PUBLISH on that topic is estimated from what
 * they took, not from the default that would use up its credits and stop its connection.
 */
class PublishCostTest {

    @TempDir
    File dataDir;

    @Test
    void recordedCostsLetNewClientsRetainedPublishThrough() throws Exception {
        final int processors = Runtime.getRuntime().availableProcessors();
        // by default a retained PUBLISH costs 1250 × processors × 5 × 8 / processors = 50000, a new client's credits;
        // the credits are refilled only at the start
        final Injector node = TestNodes.listening(dataDir, "cost-test", 26820, "127.0.0.1[26820]", 26020,
                "publish.cost.default", String.valueOf(1250 * processors), "publish.service.add-credits.rate", "3600000");
        final EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            final TestNodes.MqttClient pub = TestNodes.MqttClient.connect(group, 26020, "pub");
            for (int i = 0; i < 4; i++) {
                pub.publishAcked("cost/t", "m" + i, false);
            }
            final PublishCreditService credits = node.getInstance(PublishCreditService.class);
            final PublishMessage retained = new PublishFactory.PublishBuilder().topic("cost/t").qos(Qos.AT_LEAST_ONCE)
                    .withRetain(true).payload(new byte[]{1}).timestamp(System.currentTimeMillis()).build();
            for (int i = 0; i < 50 && credits.estimateCost(retained) >= 50000; i++) {
                Thread.sleep(100);
            }
            assertTrue(credits.estimateCost(retained) < 50000, "estimate " + credits.estimateCost(retained));

            // the connection of the new client is still read after its retained PUBLISH
            final TestNodes.MqttClient client = TestNodes.MqttClient.connect(group, 26020, "new");
            client.publishAcked("cost/t", "state", true);
            client.publishAcked("cost/u", "next", false);
        } finally {
            group.shutdownGracefully();
            TestNodes.stop(node);
            TestNodes.disconnect(node);
        }
    }
}
