/*
 * Click handler for removing one subscription. It is built with the cluster channel, the owner
 * node id, the client id, the topic and the UI. A click writes the audit entry, then sends the
 * removal and waits for the owner's answer, then reloads the page.
 */
package listener;

import annotations.NotNull;

import app.model.ClientSessionSubscriptionRemoveRequest;

import audit.AuditLog;

import channel.Channel2;

import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;


/**
 * Removes one subscription of a client at the node that owns it (as an MQTT UNSUBSCRIBE does), logs
 * it to the audit log and reloads the page.
 */
public class RemoveSubscriptionListener implements Button.ClickListener {

    private final @NotNull Channel2 cluster;
    private final @NotNull String owner;
    private final @NotNull String clientId;
    private final @NotNull String topic;
    private final @NotNull UI ui;

    public RemoveSubscriptionListener(final @NotNull Channel2 cluster,
                                      final @NotNull String owner,
                                      final @NotNull String clientId,
                                      final @NotNull String topic,
                                      final @NotNull UI ui) {
        this.cluster = cluster;
        this.owner = owner;
        this.clientId = clientId;
        this.topic = topic;
        this.ui = ui;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // Logged before the request is sent, so the entry exists even when the removal then fails.
        AuditLog.log(ui, "Removed subscription with topic \"{}\" for client with id \"{}\"", topic, clientId);
        // getUnchecked blocks the clicking thread until the owner answers, and the answer value is
        // discarded. A failed send throws here, so the reload below is skipped.
        Futures.getUnchecked(cluster.send(new ClientSessionSubscriptionRemoveRequest(System.currentTimeMillis(), clientId, topic),
                owner, Object.class).map(ignored -> null));
        // Reached only after the owner answered, so the reloaded page reflects the removal.
        ui.getPage().reload();
    }
}
