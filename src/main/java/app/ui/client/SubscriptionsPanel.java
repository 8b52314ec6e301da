/*
 * Renders every subscription of one client as a table row with its topic, its QoS and a remove
 * button, then appends a form to add a plain subscription with QoS 0, 1 or 2. The layout is built
 * once in the constructor from the given list; adding through the form reloads the page rather
 * than updating this panel. Unlike the shared panel, this panel filters nothing out, so each item
 * in the list produces exactly one row.
 */
package app.ui.client;

import app.ui.button.AddSubscriptionButton;
import app.ui.button.RemoveSubscriptionButton;
import app.ui.client.ClientDetailHelper.QualityOfService;
import channel.Channel2;
import layouts.StyledHorizontalLayout;
import icon.Icons;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import subscription.Subscription;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SubscriptionsPanel extends VerticalLayout {

    private final List<Subscription> subscriptions;
    private final String clientId;
    private final Channel2 cluster;
    private final String owner;
    /**
     * Supplies the popups, value components and QoS labels, and the UI used by the remove buttons.
     */
    private final ClientDetailHelper clientView;

    SubscriptionsPanel(List<Subscription> subscriptions, String clientId,
                       Channel2 cluster, String owner,
                       ClientDetailHelper clientView) {
        this.subscriptions = subscriptions;
        this.clientId = clientId;
        this.cluster = cluster;
        this.owner = owner;
        this.clientView = clientView;
        buildLayout();
    }

    private void buildLayout() {
        setSpacing(false);
        setMargin(false);
        HorizontalLayout subscriptionsTable = new StyledHorizontalLayout();
        setStyleName("hmq-client-subscriptions-table");
        // An empty list shows only a message and no header; the add form is still built below.
        if (subscriptions.isEmpty()) {
            addComponent(new Label("No subscriptions are available currently"));
        } else {
            subscriptionsTable.setSizeFull();
            subscriptionsTable.setStyleName("hmq-client-subscriptions-table-head-row");
            subscriptionsTable.setSpacing(false);
            subscriptionsTable.setMargin(false);
            Label subscriptionIcon = new Label();
            Label tableHeaderTopic = new Label("Topic");
            Label tableHeaderQos = new Label("QoS");
            Label tableHeaderUnsubscribe = new Label("Unsubscribe");
            subscriptionsTable.addComponents(subscriptionIcon, tableHeaderTopic, tableHeaderQos, tableHeaderUnsubscribe);
            // These four ratios sum to 1.0 and must stay equal to those in addSubscriptionRow so
            // that header and row columns line up.
            subscriptionsTable.setExpandRatio(subscriptionIcon, 0.05f);
            subscriptionsTable.setExpandRatio(tableHeaderTopic, 0.71f);
            subscriptionsTable.setExpandRatio(tableHeaderQos, 0.12f);
            subscriptionsTable.setExpandRatio(tableHeaderUnsubscribe, 0.12f);
            addComponent(subscriptionsTable);

            for(Subscription subscription : subscriptions) {
                addSubscriptionRow(subscription);
            }
        }
        Label addNewSubscription = new Label("Add Subscription to Client");
        addNewSubscription.setStyleName("hmq-key");
        HorizontalLayout subscriptionsInfoRow = new StyledHorizontalLayout();
        subscriptionsInfoRow.setWidth(100, Unit.PERCENTAGE);
        subscriptionsInfoRow.setStyleName("hmq-client-subscriptions-add-new");
        subscriptionsInfoRow.setSpacing(false);
        subscriptionsInfoRow.setMargin(false);
        TextField inputNewTopic = new TextField();
        inputNewTopic.setPlaceholder("Topic");
        inputNewTopic.setStyleName("hmq-round-input");
        ComboBox selectNewQos = new ComboBox<QualityOfService>();
        selectNewQos.setItems(QualityOfService.QOS_0, QualityOfService.QOS_1, QualityOfService.QOS_2);
        selectNewQos.setTextInputAllowed(false);
        selectNewQos.setEmptySelectionAllowed(false);
        // Preselecting QoS 0 with empty selection disallowed keeps a value in the box for the
        // QualityOfService cast in AddSubscriptionButton.
        selectNewQos.setValue(QualityOfService.QOS_0);
        selectNewQos.setStyleName("hmq-content-combobox");
        Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-invalid-field");
        validationLabel.addStyleName("hmq-client-detail-invalid-field ");
        validationLabel.setId("topic-validation-0");
        // A null group field and a null group label select the button's plain path, so after topic
        // validation the topic is subscribed exactly as typed.
        Button addButton = new AddSubscriptionButton(selectNewQos,cluster,owner,inputNewTopic,null,clientId,validationLabel, null);
        subscriptionsInfoRow.addComponents(inputNewTopic, selectNewQos, addButton);
        inputNewTopic.setWidth(99, Unit.PERCENTAGE);
        selectNewQos.setWidth(170, Unit.PIXELS);
        addButton.setWidth(170, Unit.PIXELS);
        // The validation label is added directly to the panel below the input row, and the button
        // writes its topic error there.
        addComponents(new Label(), addNewSubscription, subscriptionsInfoRow, validationLabel);
    }

    private void addSubscriptionRow(Subscription subscription) {
        HorizontalLayout subscriptionRow = new StyledHorizontalLayout();
        subscriptionRow.setWidth(100, Unit.PERCENTAGE);
        subscriptionRow.setStyleName("hmq-client-subscriptions-table-row");
        subscriptionRow.setSpacing(false);
        subscriptionRow.setMargin(false);
        Label subscriptionIcon = new Label();
        // A popup with the full topic is created for every row, before createValueComponent
        // decides whether it is needed.
        Window topicPopup = clientView.showTextPopup("Topic", subscription.getTopic());
        // Topics longer than 75 characters are cut by abbreviate and flagged true; for example, a
        // 90-character topic shows its first 72 characters plus "...".
        Component subTopic = clientView.createValueComponent(subscription.getTopic().length() > 75, "(show more)", StringUtils.abbreviate(subscription.getTopic(),75), topicPopup);
        Label qos = clientView.createQosLabel(subscription);
        subscriptionIcon.setIcon(Icons.SUBSCRIPTION_ICON);
        // The remove button targets the full topic, not the abbreviated text shown in the row.
        RemoveSubscriptionButton unsubscribeButton = new RemoveSubscriptionButton(cluster,owner,clientId,subscription.getTopic(), clientView.getUi());
        subscriptionRow.addComponents(subscriptionIcon, subTopic, qos, unsubscribeButton);
        subscriptionRow.setExpandRatio(subscriptionIcon, 0.05f);
        subscriptionRow.setExpandRatio(subTopic, 0.71f);
        subscriptionRow.setExpandRatio(qos, 0.12f);
        subscriptionRow.setExpandRatio(unsubscribeButton, 0.12f);
        addComponent(subscriptionRow);
    }

}
