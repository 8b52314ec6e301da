package app.ui.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.binding.SharedSubscriptionManager;
import app.binding.SharedSubscriptionManager.SharedFilter;
import app.binding.SubscriptionStore;
import app.ui.TestUi;
import app.ui.client.ClientDetailHelper.QualityOfService;

import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import mqtt.Qos;

import org.junit.jupiter.api.Test;

import subscription.Subscription;

/**
 * The add form of the shared subscriptions panel: the group rule and the stored form.
 */
class AddSubscriptionButtonTest {

    private final List<Object[]> stored = new ArrayList<>();
    private final SubscriptionStore store = (SubscriptionStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SubscriptionStore.class}, (proxy, method, args) -> {
                if (method.getName().equals("subscribe")) {
                    stored.add(args);
                }
                return Futures.immediateFuture(null);
            });

    private final TextField topic = new TextField();
    private final TextField group = new TextField();
    private final Label topicValidation = new Label();
    private final Label groupValidation = new Label();

    private void add(final String topicValue, final String groupValue, final QualityOfService qos) {
        final ComboBox<QualityOfService> qosBox = new ComboBox<>();
        qosBox.setItems(QualityOfService.QOS_0, QualityOfService.QOS_1);
        qosBox.setValue(qos);
        topic.setValue(topicValue);
        group.setValue(groupValue);
        final AddSubscriptionButton button = new AddSubscriptionButton(qosBox, store, topic, group, "client-1", topicValidation, groupValidation);
        new TestUi().setContent(button);
        button.click();
    }

    @Test
    void shared_subscription_is_stored_as_share_group_topic_and_reads_back_in_its_columns() {
        add("a/b", "g1", QualityOfService.QOS_1);

        assertEquals(1, stored.size());
        assertEquals("client-1", stored.get(0)[0]);
        assertEquals(new Subscription("$share/g1/a/b", Qos.AT_LEAST_ONCE), stored.get(0)[1]);

        // What the panel shows under Topic (getGroup) and Shared Group (getFilter).
        final SharedFilter shown = new SharedSubscriptionManager(null, null, null, null).parseSharedFilter("$share/g1/a/b");
        assertEquals("a/b", shown.getGroup());
        assertEquals("g1", shown.getFilter());
    }

    @Test
    void empty_group_group_with_slash_and_invalid_topic_are_refused() {
        add("a/b", "", QualityOfService.QOS_0);
        assertEquals("Shared Group may not be empty !", groupValidation.getValue());

        add("a/b", "g/1", QualityOfService.QOS_0);
        assertEquals("Shared Group must not contain a '/' !", groupValidation.getValue());

        add("a/#/b", "g1", QualityOfService.QOS_0);
        assertEquals("Topic not valid !", topicValidation.getValue());

        assertEquals(0, stored.size());
        assertNull(new SharedSubscriptionManager(null, null, null, null).parseSharedFilter("a/b"));
    }
}
