/*
 * Builds the TLS and Proxy Protocol sections of a client's detail view from the connected client
 * of an optional session state. Each section's main row is empty without a connected client, and
 * reads Yes or No when there is one. Certificate bytes are parsed with Bouncy Castle to show the
 * subject and offer a popup. Proxy TLVs get a popup row only when there is at least one.
 */
package app.ui.client;

import annotations.NotNull;
import annotations.Nullable;

import app.client.ClientSessionState;
import app.client.ClientState;
import app.client.ConnectedClient;

import com.vaadin.ui.Window;

import layouts.StyledVerticalLayout;

import org.bouncycastle.asn1.x509.Certificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.AuthorizationContext;

import static app.ui.client.ClientInfoPanel.addRow;

/**
 * The security of a client's connection: TLS (the client certificate in a popup) and the data
 * of the proxy protocol (its TLVs in a popup).
 */
class SessionStatusPanel extends StyledVerticalLayout {

    /**
     * Used only to record unreadable certificates at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(SessionStatusPanel.class);

    SessionStatusPanel(final @Nullable ClientSessionState connection,
                       final @NotNull ClientDetailHelper helper,
                       final @Nullable ClientState clientInfo,
                       final @NotNull AuthorizationContext authorizationContext,
                       final @NotNull String clientId) {
        setSpacing(false);
        setMargin(false);
        setStyleName("hmq-session-status-panel");

        final ConnectedClient client = connection == null ? null : connection.getConnectedClient();

        addComponent(ClientInfoPanel.heading("TLS", helper.tlsHelp()));
        final byte[] certificateBytes = client == null ? null : client.getCertificate();
        // The row has three states: null without a connected client, Yes when certificate bytes
        // exist, and No otherwise.
        addRow(this, "TLS", client == null ? null : certificateBytes != null ? "Yes" : "No");
        if (certificateBytes != null) {
            // Any RuntimeException from parsing, reading the subject or building the popup becomes
            // a "not readable" row instead of breaking the panel.
            try {
                final Certificate certificate = Certificate.getInstance(certificateBytes);
                final Window popup = helper.showCertificatePopup(certificate);
                addRow(this, "X509 Certificate", helper.createValueComponent(true, "(show)",
                        certificate.getSubject().toString(), popup));
            } catch (final RuntimeException e) {
                // The exception is passed last, after the placeholder arguments, so SLF4J logs its
                // stack trace together with the client id.
                log.debug("Client certificate of {} is not readable", clientId, e);
                addRow(this, "X509 Certificate", "not readable");
            }
        }

        addComponent(ClientInfoPanel.heading("Proxy Protocol", helper.proxyProtocolHelp()));
        addRow(this, "Proxy Protocol", client == null ? null : client.isProxyProtocol() ? "Yes" : "No");
        // A null or empty TLV list adds no row; three TLVs give a row reading "3 TLVs".
        if (client != null && client.getProxyTlvs() != null && !client.getProxyTlvs().isEmpty()) {
            final Window popup = helper.showProxyTlvsPopup(client.getProxyTlvs());
            addRow(this, "Additional TLVs", helper.createValueComponent(true, "(show)",
                    client.getProxyTlvs().size() + " TLVs", popup));
        }
    }
}
