package listener;

import annotations.NotNull;

import app.binding.SubscriptionStore;

import audit.AuditLog;

import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;


/**
 * Removes one subscription of a client, logs it to the audit log and reloads the page.
 */
public class RemoveSubscriptionListener implements Button.ClickListener {

    private final @NotNull SubscriptionStore subscriptionStore;
    private final @NotNull String clientId;
    private final @NotNull String topic;
    private final @NotNull UI ui;

    public RemoveSubscriptionListener(final @NotNull SubscriptionStore subscriptionStore,
                                      final @NotNull String clientId,
                                      final @NotNull String topic,
                                      final @NotNull UI ui) {
        this.subscriptionStore = subscriptionStore;
        this.clientId = clientId;
        this.topic = topic;
        this.ui = ui;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        AuditLog.log(ui, "Removed subscription with topic \"{}\" for client with id \"{}\"", topic, clientId);
        Futures.getUnchecked(subscriptionStore.unsubscribe(clientId, topic));
        ui.getPage().reload();
    }
}
