/*
 * Builds the Restrictions section of a client's detail view. It always adds a heading. Without a
 * connected client it then adds one empty row; with one, it adds three byte limits and two MQTT
 * maximums read from that client.
 */
package app.ui.client;

import annotations.NotNull;

import app.client.ClientData;
import app.client.ConnectedClient;

import layouts.StyledVerticalLayout;

import security.AuthorizationContext;

import static app.ui.client.ClientInfoPanel.addRow;

/**
 * The restrictions of a client's connection: its throughput limits and flow control maximums.
 */
class SessionActionsPanel extends StyledVerticalLayout {

    SessionActionsPanel(final @NotNull ClientData clientData,
                        final @NotNull ClientDetailHelper helper,
                        final @NotNull AuthorizationContext authorizationContext,
                        final @NotNull String clientId) {
        setSpacing(false);
        setMargin(false);
        setStyleName("hmq-session-actions-panel");

        addComponent(ClientInfoPanel.heading("Restrictions", helper.restrictionsHelp(true)));
        // The connection may be absent, or present with no connected client; either case leaves
        // client null.
        final ConnectedClient client = clientData.getConnection() == null ? null : clientData.getConnection().getConnectedClient();
        if (client == null) {
            // The cast selects the String overload of addRow, since a bare null would also match
            // the overload that takes a component.
            addRow(this, "Restrictions", (String) null);
            return;
        }
        addRow(this, "Maximum Bytes Per Second Inbound", limit(helper, client.getReadLimit()));
        addRow(this, "Maximum Bytes Per Second Outbound", limit(helper, client.getWriteLimit()));
        addRow(this, "Max Message Size", limit(helper, client.getByteLimit()));
        // Unlike the byte limits, these skip limit(), so a value of 0 shows as "0" rather than as
        // unlimited.
        addRow(this, "Receive Maximum", helper.getNumberFormat().format(client.getReceiveMaximum()));
        addRow(this, "Topic Alias Maximum", helper.getNumberFormat().format(client.getTopicAliasMaximum()));
    }

    /**
     * Zero or any negative limit reads as unlimited: 0 and -1 both give "unlimited", while 1048576
     * is formatted with the helper's number format.
     */
    private static @NotNull String limit(final @NotNull ClientDetailHelper helper, final long value) {
        return value <= 0 ? "unlimited" : helper.getNumberFormat().format(value);
    }
}
