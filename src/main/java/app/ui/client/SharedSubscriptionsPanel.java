/*
 * Renders one client's shared subscriptions as a table, with one row for each subscription whose
 * topic parses as a shared filter, followed by a form to add a new shared subscription. The
 * constructor stores its inputs and builds the whole layout once, so the panel does not update
 * itself afterwards; the add button reloads the page instead. Each row shows the parsed filter and
 * group, abbreviated and backed by a popup with the full text, plus the QoS and a remove button
 * that targets the full stored topic string.
 */
package app.ui.client;

import app.binding.SharedSubscriptionManager;
import app.binding.SharedSubscriptionManager.SharedFilter;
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
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import subscription.Subscription;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SharedSubscriptionsPanel extends VerticalLayout {

    private final List<Subscription> subscriptions;
    private final String clientId;
    private final Channel2 cluster;
    private final String owner;
    /**
     * Parses stored topics into a filter and a group; a topic it cannot parse yields null and is
     * left out of the table.
     */
    private final SharedSubscriptionManager sharedIndex;
    private final ClientDetailHelper clientView;
    /**
     * Taken from the helper once at construction and handed to every remove button.
     */
    private final UI ui;

    SharedSubscriptionsPanel(List<Subscription> subscriptions, String clientId,
                             Channel2 cluster, String owner,
                             SharedSubscriptionManager sharedIndex,
                             ClientDetailHelper clientView) {
        this.subscriptions = subscriptions;
        this.clientId = clientId;
        this.cluster = cluster;
        this.owner = owner;
        this.sharedIndex = sharedIndex;
        this.clientView = clientView;
        this.ui = clientView.getUi();
        buildLayout();
    }

    private void buildLayout() {
        setSpacing(false);
        setMargin(false);
        HorizontalLayout sharedSubscriptionsTable = new StyledHorizontalLayout();
        setStyleName("hmq-client-shared-subscriptions-table");

        // An empty list shows only a message and no header; the add form below is built in both
        // cases.
        if (subscriptions.isEmpty()) {
            addComponent(new Label("No shared subscriptions are available currently"));

        } else {
            sharedSubscriptionsTable.setSizeFull();
            sharedSubscriptionsTable.setStyleName("hmq-client-shared-subscriptions-table-head-row");
            sharedSubscriptionsTable.setSpacing(false);
            sharedSubscriptionsTable.setMargin(false);
            Label sharedIcon = new Label();
            Label tableHeaderTopic = new Label("Topic");
            Label tableHeaderSharedGroup = new Label("Shared Group");
            Label tableHeaderQos = new Label("QoS");
            Label tableHeaderUnsubscribe = new Label("Unsubscribe");
            sharedSubscriptionsTable.addComponents(sharedIcon, tableHeaderTopic, tableHeaderSharedGroup, tableHeaderQos, tableHeaderUnsubscribe);
            // The five ratios sum to 1.0 and match those in addSharedRow, so header cells line up
            // with row cells; change both together.
            sharedSubscriptionsTable.setExpandRatio(sharedIcon, 0.05f);
            sharedSubscriptionsTable.setExpandRatio(tableHeaderTopic, 0.44f);
            sharedSubscriptionsTable.setExpandRatio(tableHeaderSharedGroup, 0.27f);
            sharedSubscriptionsTable.setExpandRatio(tableHeaderQos, 0.12f);
            sharedSubscriptionsTable.setExpandRatio(tableHeaderUnsubscribe, 0.12f);
            addComponent(sharedSubscriptionsTable);

            for(Subscription subscription : subscriptions) {
                SharedFilter sharedFilter = sharedIndex.parseSharedFilter(subscription.getTopic());
                // A non-empty list with no parseable shared topics still gets a header but no
                // rows.
                if(sharedFilter != null)
                    addSharedRow(sharedFilter, subscription);
            }
        }
        Label addNewSharedSubscription = new Label("Add Shared Subscription to Client");
        addNewSharedSubscription.setStyleName("hmq-key");
        HorizontalLayout sharedSubscriptionsInfoRow = new StyledHorizontalLayout();
        sharedSubscriptionsInfoRow.setWidth(100, Unit.PERCENTAGE);
        sharedSubscriptionsInfoRow.setStyleName("hmq-client-shared-subscriptions-add-new");
        sharedSubscriptionsInfoRow.setSpacing(false);
        sharedSubscriptionsInfoRow.setMargin(false);
        TextField inputNewTopic = new TextField();
        inputNewTopic.setPlaceholder("Topic");
        inputNewTopic.setStyleName("hmq-round-input");
        TextField inputSharedGroup = new TextField();
        inputSharedGroup.setPlaceholder("Shared Group");
        inputSharedGroup.setStyleName("hmq-round-input");
        ComboBox selectNewQos = new ComboBox<QualityOfService>();
        // Only QoS 0 and 1 are offered here, whereas the plain subscriptions panel also offers QoS
        // 2.
        selectNewQos.setItems(QualityOfService.QOS_0, QualityOfService.QOS_1);
        selectNewQos.setTextInputAllowed(false);
        // Together with the preset value, disallowing empty selection keeps a QualityOfService in
        // the box for the cast in AddSubscriptionButton.
        selectNewQos.setEmptySelectionAllowed(false);
        selectNewQos.setValue(QualityOfService.QOS_0);
        selectNewQos.setStyleName("hmq-content-combobox");
        Label validationTopic = new Label();
        validationTopic.setStyleName("hmq-invalid-field");
        validationTopic.addStyleName("hmq-client-detail-invalid-field ");
        validationTopic.setId("topic-validation-1");
        Label validationGroup = new Label();
        validationGroup.setStyleName("hmq-invalid-field");
        validationGroup.addStyleName("hmq-client-detail-invalid-field ");
        validationGroup.setId("group-validation-0");
        HorizontalLayout validations = new StyledHorizontalLayout();
        validations.addComponents(validationTopic,validationGroup);
        validations.setSizeFull();
        validations.setStyleName("hmq-client-shared-subscriptions-add-new");
        validations.setSpacing(false);
        validations.setMargin(false);
        validationTopic.setWidth(99, Unit.PERCENTAGE);
        // Passing both the group field and its label makes the button build a $share topic and
        // check that the group is non-empty and contains no '/'.
        Button addButton = new AddSubscriptionButton(selectNewQos,cluster,owner,inputNewTopic,inputSharedGroup,clientId,validationTopic,validationGroup);
        sharedSubscriptionsInfoRow.addComponents(inputNewTopic, inputSharedGroup, selectNewQos, addButton);
        inputNewTopic.setWidth(99, Unit.PERCENTAGE);
        inputSharedGroup.setWidth(300, Unit.PIXELS);
        selectNewQos.setWidth(170, Unit.PIXELS);
        addButton.setWidth(170, Unit.PIXELS);
        addComponents(new Label(), addNewSharedSubscription, sharedSubscriptionsInfoRow, validations);
    }

    private void addSharedRow(SharedFilter sharedFilter, Subscription subscription) {
        HorizontalLayout sharedSubscriptionRow = new StyledHorizontalLayout();
        sharedSubscriptionRow.setWidth(100, Unit.PERCENTAGE);
        sharedSubscriptionRow.setStyleName("hmq-client-shared-subscriptions-table-row");
        sharedSubscriptionRow.setSpacing(false);
        sharedSubscriptionRow.setMargin(false);
        Label sharedIcon = new Label();
        // Both popups are created for every row before createValueComponent decides whether to use
        // them.
        Window topicPopup = clientView.showTextPopup("Topic", sharedFilter.getFilter());
        Window sharedFilterPopup = clientView.showTextPopup("Shared Group", sharedFilter.getGroup());
        // abbreviate shortens only strings longer than 60 characters, which matches the flag: a
        // 75-character filter shows its first 57 characters plus "..." with the flag true, while a
        // 60-character filter shows in full.
        Component sharedTopic = clientView.createValueComponent(sharedFilter.getFilter().length() > 60, "(show more)",
                StringUtils.abbreviate(sharedFilter.getFilter(),60), topicPopup);
        // Same scheme with a 17-character limit, so a 20-character group shows 14 characters plus
        // "...".
        Component sharedFilterComponent = clientView.createValueComponent(sharedFilter.getGroup().length() > 17,
                "(show more)", StringUtils.abbreviate(sharedFilter.getGroup(),17), sharedFilterPopup);
        Label qos = clientView.createQosLabel(subscription);
        sharedIcon.setIcon(Icons.SHARED_ICON);
        // Removal uses the full stored topic of the subscription, not the parsed filter shown in
        // the row.
        RemoveSubscriptionButton unsubscribeButton = new RemoveSubscriptionButton(cluster,owner,clientId,subscription.getTopic(), ui);
        sharedSubscriptionRow.addComponents(sharedIcon, sharedTopic, sharedFilterComponent, qos, unsubscribeButton);
        sharedSubscriptionRow.setExpandRatio(sharedIcon, 0.05f);
        sharedSubscriptionRow.setExpandRatio(sharedTopic, 0.44f);
        sharedSubscriptionRow.setExpandRatio(sharedFilterComponent, 0.27f);
        sharedSubscriptionRow.setExpandRatio(qos, 0.12f);
        sharedSubscriptionRow.setExpandRatio(unsubscribeButton, 0.12f);
        addComponent(sharedSubscriptionRow);
    }

}
