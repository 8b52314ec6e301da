package actions;

import annotations.NotNull;

import app.binding.ClientSessionStore;

import audit.AuditLog;

import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

/**
 * Disconnects a client from the node it is connected to, logs it to the audit log and reloads
 * the page. The will is sent, as on a lost connection. A client without a session keeps nothing
 * after the disconnect (expiry 0); otherwise its session expiry stays as it is.
 */
public class DisconnectClientListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final boolean noSession;
    private final boolean hasSession;
    private final @NotNull ClientSessionStore sessionStore;

    public DisconnectClientListener(final @NotNull UI ui,
                                    final @NotNull String clientId,
                                    final boolean noSession,
                                    final boolean hasSession,
                                    final @NotNull ClientSessionStore sessionStore) {
        this.ui = ui;
        this.clientId = clientId;
        this.noSession = noSession;
        this.hasSession = hasSession;
        this.sessionStore = sessionStore;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        final String nodeId = sessionStore.getConnectedNode(clientId);
        final long expiry = noSession && !hasSession ? 0 : Long.MAX_VALUE;
        AuditLog.log(ui, "Disconnected client with id \"{}\"", clientId);
        Futures.getUnchecked(sessionStore.disconnectClient(clientId, nodeId, true, expiry, null));
        ui.getPage().reload();
    }
}
