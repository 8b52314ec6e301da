package actions;

import annotations.NotNull;

import app.binding.ClientSessionStore;

import audit.AuditLog;

import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

/**
 * Removes a client's stored session, logs it to the audit log and reloads the page. A connected
 * client is disconnected first (without its will), so that it does not hold a removed session.
 */
public class RemoveSessionListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final boolean connected;
    private final @NotNull ClientSessionStore sessionStore;

    public RemoveSessionListener(final @NotNull UI ui,
                                 final @NotNull String clientId,
                                 final boolean connected,
                                 final @NotNull ClientSessionStore sessionStore) {
        this.ui = ui;
        this.clientId = clientId;
        this.connected = connected;
        this.sessionStore = sessionStore;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        if (connected) {
            Futures.getUnchecked(sessionStore.disconnectClient(clientId, sessionStore.getConnectedNode(clientId), false, 0, null));
        }
        AuditLog.log(ui, "Removed session of client with id \"{}\"", clientId);
        Futures.getUnchecked(sessionStore.removeSession(clientId));
        ui.getPage().reload();
    }
}
