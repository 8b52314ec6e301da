/*
 * Lays out a client's stored session as key/value rows. A Session section holds the id, last-seen
 * time, session expiry and queue size, and a Last Will section holds the will QoS. Each section
 * starts with a heading carrying the helper's help component. The static row and heading helpers
 * are package-visible.
 */
package app.ui.client;

import annotations.NotNull;
import annotations.Nullable;

import app.client.ClientDetails;
import app.ui.client.ClientDetailHelper.QualityOfService;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledVerticalLayout;

import java.time.Instant;

/**
 * The stored session of a client: id, last seen, expiry and queue size, and its last will.
 */
class ClientInfoPanel extends StyledVerticalLayout {

    ClientInfoPanel(final @NotNull ClientDetails details, final @NotNull ClientDetailHelper helper) {
        setSpacing(false);
        setMargin(false);
        setStyleName("hmq-client-info-panel");

        addComponent(heading("Session", helper.sessionHelp()));
        addRow(this, "Client ID", details.getClientId());
        // The key depends on the connection state. A lastSeen of zero or less passes null, which
        // shows as "-"; a positive value in epoch milliseconds prints as an ISO-8601 instant in
        // UTC.
        addRow(this, details.isConnected() ? "Connected Since" : "Disconnected Since",
                details.getLastSeen() > 0 ? Instant.ofEpochMilli(details.getLastSeen()).toString() : null);
        // Both counts go through the helper's number format rather than plain toString.
        addRow(this, "Session Expiry Interval", helper.getNumberFormat().format(details.getSessionExpiry()));
        addRow(this, "Message Queue Size", helper.getNumberFormat().format(details.getQueuedMessages()));

        addComponent(heading("Last Will and Testament", helper.lastWillHelp()));
        final QualityOfService willQos = QualityOfService.fromValue(details.getWillQos());
        // A null from fromValue shows as "-".
        addRow(this, "Will QoS", willQos == null ? null : willQos.toString());
    }

    /**
     * One key/value pair of a panel; a missing value shows as "-".
     */
    static void addRow(final @NotNull VerticalLayout layout, final @NotNull String key, final @Nullable String value) {
        // Both null and empty values show as "-".
        final Label valueLabel = new Label(value == null || value.isEmpty() ? "-" : value);
        valueLabel.setStyleName("hmq-value");
        addRow(layout, key, valueLabel);
    }

    /**
     * A panel section's title with its help button beside it.
     */
    static @NotNull Component heading(final @NotNull String title, final @NotNull Component help) {
        final Label titleLabel = new Label(title);
        titleLabel.setStyleName("hmq-info-heading");
        return new com.vaadin.ui.HorizontalLayout(titleLabel, help);
    }

    /**
     * Key and value are appended as two consecutive components, so the layout alternates key
     * label, value component, key label, and so on.
     */
    static void addRow(final @NotNull VerticalLayout layout, final @NotNull String key, final @NotNull Component value) {
        final Label keyLabel = new Label(key);
        keyLabel.setStyleName("hmq-key");
        layout.addComponents(keyLabel, value);
    }
}
