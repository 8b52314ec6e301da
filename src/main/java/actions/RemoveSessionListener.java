package actions;

import annotations.NotNull;

import app.binding.ClientSessionStore;
import app.ext.ClientDisconnectedRequest;

import audit.AuditLog;

import channel.Channel2;

import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

/**
 * Removes a client's session, logs it to the audit log and reloads the page. A connected client is
 * disconnected first (without its will), so that it does not hold a removed session. The session ends
 * at the node that owns it as at a disconnect with expiry 0: removed there and on its replicas, its
 * subscriptions and queued messages dropped.
 */
public class RemoveSessionListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final boolean connected;
    private final @NotNull ClientSessionStore sessionStore;
    private final @NotNull Channel2 cluster;

    public RemoveSessionListener(final @NotNull UI ui,
                                 final @NotNull String clientId,
                                 final boolean connected,
                                 final @NotNull ClientSessionStore sessionStore,
                                 final @NotNull Channel2 cluster) {
        this.ui = ui;
        this.clientId = clientId;
        this.connected = connected;
        this.sessionStore = sessionStore;
        this.cluster = cluster;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        final String node = sessionStore.getConnectedNode(clientId);
        if (connected) {
            Futures.getUnchecked(sessionStore.disconnectClient(clientId, node, false, 0, null));
        }
        AuditLog.log(ui, "Removed session of client with id \"{}\"", clientId);
        Futures.getUnchecked(cluster.send(new ClientDisconnectedRequest(clientId, node, System.currentTimeMillis(), 0),
                sessionStore.getNodeForClient(clientId), Object.class).map(ignored -> null));
        ui.getPage().reload();
    }
}
