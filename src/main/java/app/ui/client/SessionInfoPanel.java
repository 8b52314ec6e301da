/*
 * Builds the Connection section of a client's detail view. The heading is always added, but rows
 * follow only when the access check for this client passes. Address, clean start, username and
 * password come from the live connected client when there is one, and otherwise from the stored
 * client details. The protocol, keep alive, listener and node rows need a connected client.
 */
package app.ui.client;

import annotations.NotNull;

import app.client.ClientData;
import app.client.ClientDetails;
import app.client.ConnectedClient;

import com.vaadin.ui.Window;

import controlcenter.auth.AccessChecker;

import layouts.StyledVerticalLayout;

import security.AuthorizationContext;

import static app.ui.client.ClientInfoPanel.addRow;

/**
 * The connection of a client: address, clean start, credentials (the password as a binary
 * value), protocol, keep alive, listener and node. Without a connection only the stored values
 * are shown.
 */
class SessionInfoPanel extends StyledVerticalLayout {

    SessionInfoPanel(final @NotNull ClientData clientData,
                     final @NotNull ClientDetailHelper helper,
                     final @NotNull AuthorizationContext authorizationContext,
                     final @NotNull String clientId) {
        setSpacing(false);
        setMargin(false);
        setStyleName("hmq-session-info-panel");

        addComponent(ClientInfoPanel.heading("Connection", helper.connectionHelp()));
        // A user without the right to view this client's session sees the heading with no rows
        // under it.
        if (!AccessChecker.canViewClientSession(authorizationContext, clientId)) {
            return;
        }
        final ClientDetails details = clientData.getClientInfo() == null ? null : clientData.getClientInfo().getDetails();
        final ConnectedClient client = clientData.getConnection() == null ? null : clientData.getConnection().getConnectedClient();

        addRow(this, "Client IP", client != null ? client.getIpAddress() : details != null ? details.getIpAddress() : null);
        // With neither a connected client nor stored details, the && short-circuits, so clean
        // start shows "false".
        addRow(this, "Clean Start", String.valueOf(client != null ? client.isCleanSession() : details != null && details.isCleanStart()));
        addRow(this, "Username", client != null ? client.getUsername() : details != null ? details.getUsername() : null);

        // An empty array is treated like a missing password, so the popup is only built when there
        // is at least one byte.
        final byte[] password = client != null ? client.getPassword() : details != null ? details.getPassword() : null;
        if (password != null && password.length > 0) {
            final Window popup = helper.showBinaryPopup("Password", password);
            // The row shows asterisks and a (show) link, and the raw bytes are reached only
            // through the popup built above.
            addRow(this, "Password", helper.createValueComponent(true, "(show)", "********", popup));
        } else {
            addRow(this, "Password", (String) null);
        }
        // Stored details cannot supply the remaining rows, so the panel ends here when the client
        // is not connected.
        if (client == null) {
            return;
        }
        // Strips the enum name's MQTTv prefix and turns underscores into dots, so a constant named
        // MQTTv3_1_1 would become 3.1.1.
        addRow(this, "MQTT Version", client.getMqttVersion() == null ? null
                : client.getMqttVersion().name().substring("MQTTv".length()).replace('_', '.'));
        addRow(this, "Keep Alive", helper.getNumberFormat().format(client.getKeepAlive()));
        // Gives text such as "tcp-listener (TCP, port 1883)"; a null name or transport prints as
        // "null" through string concatenation.
        addRow(this, "Listener", client.getListenerName() + " (" + client.getTransport() + ", port " + client.getPort() + ")");
        addRow(this, "Connected Node", client.getNodeId());
    }
}
