/*
 * Tests the add form of the shared subscriptions panel through a real AddSubscriptionButton
 * attached to a TestUi and clicked. The text fields and validation labels are fields, so the
 * labels read after each click show that click's messages. An accepted form is checked on a
 * one-node cluster through the SubscriptionStore. Refused forms are sent with no cluster at all,
 * and the stored filter is parsed back with SharedSubscriptionManager.
 */
package app.ui.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.TestNodes;
import app.binding.SharedSubscriptionManager;
import app.binding.SharedSubscriptionManager.SharedFilter;
import app.binding.SubscriptionStore;
import app.ui.TestUi;
import app.ui.client.ClientDetailHelper.QualityOfService;

import channel.Channel2;

import com.google.inject.Injector;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.io.File;
import java.util.Set;

import mqtt.Qos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import subscription.Subscription;

/**
 * The add form of the shared subscriptions panel: the group rule and the stored form.
 */
class AddSubscriptionButtonTest {

    @TempDir
    File dataDir;

    private final TextField topic = new TextField();
    private final TextField group = new TextField();
    private final Label topicValidation = new Label();
    private final Label groupValidation = new Label();

    /**
     * Fills a QoS box offering QoS 0 and 1, sets the topic and group, and builds the button for
     * client "client-1". The node id comes from the cluster, or is null when there is none. The
     * button is attached to a TestUi before the click so it runs inside a session.
     */
    private void add(final Channel2 cluster, final String topicValue, final String groupValue, final QualityOfService qos) {
        final ComboBox<QualityOfService> qosBox = new ComboBox<>();
        qosBox.setItems(QualityOfService.QOS_0, QualityOfService.QOS_1);
        qosBox.setValue(qos);
        topic.setValue(topicValue);
        group.setValue(groupValue);
        final AddSubscriptionButton button = new AddSubscriptionButton(qosBox, cluster, cluster == null ? null : cluster.getLocalNodeId(), topic, group, "client-1", topicValidation, groupValidation);
        new TestUi().setContent(button);
        button.click();
    }

    @Test
    void shared_subscription_is_stored_as_share_group_topic_and_reads_back_in_its_columns() throws Exception {
        // A node alone in its cluster: its member list holds only its own address on port 24120.
        final Injector node = TestNodes.node(dataDir, "add-subscription-test", 24120, "127.0.0.1[24120]");
        try {
            add(node.getInstance(Channel2.class), "a/b", "g1", QualityOfService.QOS_1);

            // QoS 1 is stored as AT_LEAST_ONCE, and the group and topic are stored as one filter:
            // "a/b" with group "g1" becomes "$share/g1/a/b".
            assertEquals(Set.of(new Subscription("$share/g1/a/b", Qos.AT_LEAST_ONCE)),
                    node.getInstance(SubscriptionStore.class).getSubscriptions("client-1").get());
        } finally {
            TestNodes.stop(node);
        }

        // What the panel shows under Topic (getFilter) and Shared Group (getGroup).
        final SharedFilter shown = new SharedSubscriptionManager(null, null, null, null).parseSharedFilter("$share/g1/a/b");
        assertEquals("a/b", shown.getFilter());
        assertEquals("g1", shown.getGroup());
    }

    @Test
    void empty_group_group_with_slash_and_invalid_topic_are_refused() {
        // no node: a refused form sends nothing
        add(null, "a/b", "", QualityOfService.QOS_0);
        assertEquals("Shared Group may not be empty !", groupValidation.getValue());

        add(null, "a/b", "g/1", QualityOfService.QOS_0);
        assertEquals("Shared Group must not contain a '/' !", groupValidation.getValue());

        add(null, "a/#/b", "g1", QualityOfService.QOS_0);
        assertEquals("Topic not valid !", topicValidation.getValue());

        // A filter without the $share prefix parses to null.
        assertNull(new SharedSubscriptionManager(null, null, null, null).parseSharedFilter("a/b"));
    }
}
