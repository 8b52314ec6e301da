/*
 * Builds the Vaadin pieces of a client detail view: help panels made of ActionBar instances filled
 * with HTML description strings, value labels with an optional link that opens a popup window, and
 * popups that show text, raw bytes, an X.509 certificate or HAProxy TLVs. Each public show*Popup
 * method creates a styled ShowMoreWindow, fills it through a private create*PopupLayout builder
 * and returns it without opening it. createValueComponent is what attaches such a window to the UI
 * when its link is clicked. The ui field is shared by all of them and must be set through setUi
 * before any help panel, popup or link is built, because each one passes it on. The nested
 * QualityOfService enum converts between plain QoS numbers, the Qos type and display text, which
 * createQosLabel uses for subscription rows.
 */
package app.ui.client;

import annotations.NotNull;
import annotations.Nullable;
import app.binding.SharedSubscriptionManager;
import mqtt.Qos;
import app.mqtt.packet.ActionBar;
import subscription.Subscription;
import audit.AuditLog;
import app.ui.button.CloseButton;
import app.ui.button.CopyButton;
import app.ui.button.XmlValueReader;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import icon.Icons;
import app.ui.window.ShowMoreWindow;
import proxy.HaProxyTlv;

import com.google.common.base.Charsets;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.jboss.resteasy.util.Hex;
import org.joda.time.LocalDateTime;

public class ClientDetailHelper {

    /**
     * Joda-Time pattern used by createCertificateDetailsLayout for the validity dates: a
     * four-digit year, month, day and a 24-hour clock with seconds, and no time zone shown.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Owning Vaadin UI. It stays null until setUi is called, and it is passed to every ActionBar
     * and ShowMoreWindow and used to attach popups in createValueComponent.
     */
    private UI ui;

    /**
     * Maps dotted OID strings to display names for certificate extension rows. initExtensionNames
     * rebuilds it each time createExtensionsLayout runs, so addExtensionRows can only rely on it
     * after that call.
     */
    private Map<String, String> extensionNames;

    /**
     * Starts with the JVM default locale; setUi replaces it with an instance for the browser's
     * locale.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * MQTT QoS levels as shown in the UI. Each constant pairs display text, returned by toString,
     * with the numeric level 0 to 2 that is matched against Qos.getLevel.
     */
    public enum QualityOfService{
        QOS_0 ("0 - At Most Once", 0),
        QOS_1 ("1 - At Least Once", 1),
        QOS_2 ("2 - Exactly Once", 2);

        private final String description;
        private final int value;

        /**
         * The description is only ever returned by toString, so it is what combo boxes and labels
         * show for a constant.
         */
        QualityOfService(String description, final int value) {
            this.description = description;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Linear search over the three constants. Any value outside 0 to 2, for example 3 or -1,
         * yields null, so callers must check the result.
         */
        @Nullable
        public static QualityOfService fromValue(int value){
            QualityOfService[] values = QualityOfService.values();
            for(QualityOfService q : values){
                if(q.getValue() == value){
                    return q;
                }
            }
            return null;
        }

        /**
         * Maps a UI level to the Qos constant whose getLevel equals its numeric value, so QOS_1
         * gives the Qos with level 1. It returns null if Qos has no such level, and the argument
         * must be non-null because its getValue is read inside the loop.
         */
        @Nullable
        public static Qos toQos(QualityOfService qualityOfService){
            Qos[] values = Qos.values();
            for(Qos qosLevel : values){
                if(qosLevel.getLevel() == qualityOfService.getValue()){
                    return qosLevel;
                }
            }
            return null;
        }

        /**
         * Reverse of toQos: finds the constant whose value equals qos.getLevel(), so a level-2 Qos
         * gives QOS_2. A level outside 0 to 2 gives null, and a null argument throws when getLevel
         * is called.
         */
        @Nullable
        public static QualityOfService fromEpLevel(Qos qos){
            QualityOfService[] values = QualityOfService.values();
            for(QualityOfService q : values){
                if(q.getValue() == qos.getLevel()){
                    return q;
                }
            }
            return null;
        }
    }

    /**
     * Help panel for the session section. Each string is an HTML fragment: the font tag holds the
     * field title and the text after the br tag holds its explanation. They are handed to
     * setDescriptions in the order listed.
     */
    @NotNull
    public ActionBar sessionHelp() {
        ActionBar sessionHelp =
                new ActionBar("Session", this.ui);

        String heading = "Shows all the session information about a specific client on a MQTT broker or MQTT broker cluster.";
        String clientId = "<font>Client ID</font><br/>Identifies the MQTT client within a MQTT broker or MQTT broker cluster. Each client ID must be unique.";
        String connectedSinceDesc = "<font>Connected/Disconnected Since</font><br/>Date and time when the client last established or lost connection with the broker.";
        String sessionExpiresInDesc = "<font>Session Expires In</font><br/>Shows how long the session will be persisted since page refresh. (Only available for offline clients)";
        String sessionExpiryIntervalDesc = "<font>Session Expiry Interval</font><br/>Shows the <b>Session Expiry Interval</b> that is set for the client. " +
                "The expiry timer starts when the client disconnects. If the client does not reconnect within the predefined period, " +
                "the session is invalidated and the broker deletes all client information including subscriptions and queued messages. " +
                "The expiry does not apply while the client is connected. A <b>Session Expiry Interval</b> of '0' means session invalidation at disconnect.";
        String messageQueue = "<font>Message Queue Size</font><br/>This entry shows the current number of " +
                "messages that are queued for the client. Queued messages are all of QoS level greater than zero" +
                " and may consist of message received, while a persistent client was offline or messages that " +
                "have not yet been acknowledged by an online client.";

        sessionHelp.setDescriptions(
                heading,
                clientId,
                connectedSinceDesc,
                sessionExpiresInDesc,
                sessionExpiryIntervalDesc,
                messageQueue
        );

        return sessionHelp;
    }

    /**
     * Connection help panel. The first three strings are general text about CONNECT/CONNACK and
     * how long a connection lasts; the rest each explain one field in the same title-plus-text
     * HTML form.
     */
    @NotNull
    public ActionBar connectionHelp() {
        ActionBar connectionHelp = new ActionBar("Connection", this.ui);

        String headline = "<font>Connection</font><br/>MQTT connections are always between an individual client and the broker. Clients never connect directly to each other.";
        String details1 = "To start a connection, the client sends a CONNECT message to the broker. The broker responds with a CONNACK message and a status code.";
        String details2 = "Once a connection is established, the broker maintains the connection until the client sends a disconnect command or the connection is lost.";

        String clientIp = "<font>Client IP</font><br/>The network IP address of the client. The address can be IPv4 or IPv6.";
        String cleanStart = "<font>Clean Start</font><br/>Shows the type of the session the client requests from the broker." +
                "<br/><ul><li><b>True</b>: Indicates a new session. The broker deletes all previously stored subscription information or undelivered messages when the client connects.</li>" +
                " <li><b>False</b>: Indicates a resume of a persistent session if available. The client uses previously stored subscription information and gets any undelivered messages.</li></ul> ";
        String usernamePassword = "<font>Username/Password</font><br/>Authentication information provided by the client when the MQTT connection is established.";
        String mqttVersion = "<font>MQTT Version</font><br/>The version number of the MQTT protocol used for the connection.";
        String keepAlive = "<font>Keep Alive</font><br/>Shows the maximum period in which the client is allowed to not send any MQTT messages to the broker. " +
                "If the client does not send any messages during " +
                "the period of the keep alive, the broker disconnects the client. " +
                "A client can send a MQTT PINGREQ message to the broker to keep " +
                "the connection alive. The broker responds with a PINGRESP message to " +
                "notify the client that the connection is still active.";
        String listener =
                "<font>Listener</font><br/>The type of listener and the address over which the client is connected to the broker.";
        String connectedNode =
                "<font>Connected Node</font><br/>The unique identifier of the cluster node to which the client is connected";

        connectionHelp.setDescriptions(headline,
                details1,
                details2,
                clientIp,
                cleanStart,
                usernamePassword,
                mqttVersion,
                keepAlive,
                listener,
                connectedNode);

        return connectionHelp;
    }

    /**
     * TLS help panel with a heading and three field explanations; the cipher suite entry embeds an
     * HTML list of the three algorithm roles.
     */
    @NotNull
    public ActionBar tlsHelp() {
        ActionBar tlsHelp = new ActionBar("TLS", this.ui);

        String heading =
                "Transport Layer Security (<b>TLS</b>) is a cryptographic protocol that provides a secure connection between the client and the broker.";
        String tlsVersion = "<font>TLS Version</font><br/>The TLS version that is in use. For example, 1.0, 1.1, 1.2.";
        String cipherSuite =
                "<font>Cipher Suite</font><br/>TLS protocols use algorithms from the cipher suite to create keys and encrypt information. The cipher suite provides an algorithm for each of these tasks:" +
                        "<br/><ul><li>Key exchange</li>" +
                        "<li>Bulk encryption</li>" +
                        "<li>Message authentication code (MAC) and a pseudo random function (PRF)</li></ul>";
        String x509Certificate =
                "<font>x509 Certificate</font><br/>Uses a public key infrastructure (PKI) to verify the identity of the person, computer, or organisation to which the certificate is issued.";

        tlsHelp.setDescriptions(heading,
                tlsVersion,
                cipherSuite,
                x509Certificate);

        return tlsHelp;
    }

    /**
     * Help panel for the last will fields. The heading explains when the broker publishes or
     * discards the will message, and each of the other four strings describes one will field.
     */
    @NotNull
    public ActionBar lastWillHelp() {
        ActionBar lastWillHelp = new ActionBar("Last Will and Testament", this.ui);

        String heading = "Notifies subscribers when a client disconnects ungracefully. Each client can specify " +
                "a LWT message when it connects to the broker. The LWT message is a normal MQTT message with a topic, " +
                "retained flag, QoS, and payload. The broker stores the LWT message until it detects an unexpected " +
                " disconnection by the client. If the client disconnects abruptly, the broker sends the LWT message " +
                "to all clients that subscribe to the topic. The broker discards the LWT message if the client " +
                "disconnects gracefully with a DISCONNECT message.";
        String willTopic = "<font>Will Topic</font><br/>The topic of the LWT message.";
        String willQos = "<font>Will QoS</font><br/>The Quality of Service level of the LTW message.";
        String willRetained =
                "<font>Will Retained</font><br/>Defines whether the broker processes the LWT message as a retained message.";
        String willPayload = "<font>Will Payload</font><br/>The payload of the LWT message";

        lastWillHelp.setDescriptions(heading,
                willTopic,
                willQos,
                willRetained,
                willPayload);
        return lastWillHelp;
    }

    /**
     * With enterprise true the panel gets five entries, the three bandwidth and payload-size
     * entries first and then the two queue entries. With false, only the queue size and drop
     * strategy entries appear.
     */
    @NotNull
    public ActionBar restrictionsHelp(boolean enterprise) {
        ActionBar restrictionsHelp = new ActionBar("Restrictions", this.ui);

        String messageQueueLimit =
                "<font>Maximum Message Queue Size</font><br/>The maximum number of messages the client can store " +
                        "in its message queue.";
        String dropStrategy = "<font>Drop Strategy for Queued Messages</font><br/>Defines how the broker " +
                "manages messages when the message queue limit is reached. <br/><ul>" +
                "<li><b>Discard</b>: The broker drops new messages that arrive after " +
                "the queue is full.</li>" +
                "<li><b>Discard oldest</b>: When the queue is full, the broker adds new messages to the " +
                "queue and drops the oldest messages.</li></ul>";

        if(enterprise) {
            String maxBytesPerSecondInbound
                    = "<font>Maximum Bytes Per Second Inbound</font><br/>The maximum amount of bytes the client " +
                    "can receive per second.";
            String maxBytesPerSecondOutbound =
                    "<font>Maximum Bytes Per Second Outbound</font><br/>The maximum amount of bytes the client " +
                            "can send per second.";
            String maxPublishPayloadSize = "<font>Max Message Size</font><br/>The maximum volume of MQTT " +
                            "messages that the client can publish.";

            restrictionsHelp.setDescriptions(
                    maxBytesPerSecondInbound,
                    maxBytesPerSecondOutbound,
                    maxPublishPayloadSize,
                    messageQueueLimit,
                    dropStrategy
            );
        } else{

            // Both branches reuse the same two queue strings, so their wording is identical in
            // either mode.
            restrictionsHelp.setDescriptions(messageQueueLimit, dropStrategy);
        }



        return restrictionsHelp;
    }

    /**
     * Proxy protocol help panel: a heading plus explanations for source, destination and
     * additional TLVs; the TLV values themselves are listed by showProxyTlvsPopup.
     */
    @NotNull
    public ActionBar proxyProtocolHelp() {
        ActionBar proxyProtocolHelp = new ActionBar("Proxy Protocol", this.ui);

        String heading = "Provides a convenient way to safely transport connection information such as at the " +
                "client address across multiple layers of NAT or TCP proxies.";
        String sourceIpPort = "<font>Source IP/Port</font><br/>The source (origin) IP address and port of the proxy.";
        String destinationIpPort = "<font>Destination IP/Port</font><br/>The destination IP address and port " +
                "of the proxy.";
        String additionalTlvs =
                "<font>Additional TLVs</font><br/>The Type-length-values (TLVs) are key-value pairs that provide optional " +
                        "information such as the SSL X509 client certificate Common Names or the TLS version used by a " +
                        "client that connected to the proxy.";

        proxyProtocolHelp.setDescriptions(heading,
                sourceIpPort,
                destinationIpPort,
                additionalTlvs);

        return proxyProtocolHelp;
    }

    /**
     * Subscriptions help. Its QoS entry repeats the three display texts of QualityOfService, so
     * the help matches what createQosLabel shows.
     */
    @NotNull
    public ActionBar subscriptionsHelp() {
        ActionBar subscriptionsHelp = new ActionBar("Subscriptions", this.ui);

        String heading = "Shows all topics to which the client subscribes. Each subscription consists of a topic " +
                "and the Quality of Service (QoS) level.";
        String topic = "<font>Topic</font><br/>The topics to which the client subscribes. Topic names are simple strings, " +
                "hierarchically structured with forward slashes as delimiters.";
        String qos = "<font>QoS</font><br/>The Quality of Service (QoS) level of the subscription. There are three levels:" +
                "<br/><ul><li><b>0 - At Most Once</b>: Messages are delivered one time only, or not at all.</li> " +
                "<li><b>1 - At Least Once</b>: Messages are delivered at least once, and can be delivered more than once.</li> " +
                "<li><b>2 - Exactly Once</b>: Message delivery is guaranteed, with no duplicates.</li> </ul> ";

        subscriptionsHelp.setDescriptions(heading,
                topic,
                qos);

        return subscriptionsHelp;
    }

    /**
     * Shared subscription help is a single heading followed by an illustration.
     */
    @NotNull
    public ActionBar sharedSubscriptionsHelp() {
        ActionBar sharedSubscriptionsHelp = new ActionBar("Shared Subscriptions", this.ui);

        String heading = "Standard subscriptions send every subscriber a copy of every message which matches the subscribed topic. <br/>" +
                "Shared subscriptions distribute the message load of the subscribed topic equally among each client in the shared group. " +
                "Acme Broker delivers the message to one subscriber of the group only.";

        sharedSubscriptionsHelp.setDescriptions(heading);

        // The image is added after setDescriptions has run, using the ActionBar's own layout
        // rather than a description string.
        VerticalLayout actionBarLayout = sharedSubscriptionsHelp.getLayout();
        Image image = new Image();
        image.setSource(Icons.SHARED_SUBSCRIPTIONS_HELP);
        image.setStyleName("hmq-help-image");
        actionBarLayout.addComponent(image);


        return sharedSubscriptionsHelp;
    }

    /**
     * Returns a new window holding the text in a read-only text area. Showing the window is left
     * to the caller, for example the link built by createValueComponent.
     */
    public Window showTextPopup(String title, String text) {
        Window popup = createPopupWindow();
        popup.setContent(createTextPopupLayout(title, text, popup));
        return popup;
    }

    /**
     * Same pattern for raw bytes: the content can be switched between UTF-8, hex and binary views
     * and downloaded. A new window is built on every call.
     */
    public Window showBinaryPopup(String title, byte[] contentAsBytes) {
        Window popup = createPopupWindow();
        popup.setContent(createBinaryPopupLayout(title, contentAsBytes, popup));
        return popup;
    }

    /**
     * Builds, without opening, a window that summarises the certificate's issuer, validity and
     * extensions.
     */
    public Window showCertificatePopup(Certificate certificate) {
        Window popup = createPopupWindow();
        popup.setContent(createCertificatePopupLayout(certificate, popup));
        return popup;
    }

    /**
     * Builds, without opening, a window that lists each TLV's type and content; an empty list
     * gives a popup with only the title bar and the OK button.
     */
    public Window showProxyTlvsPopup(List<HaProxyTlv> proxyTlVs) {
        Window popup = createPopupWindow();
        popup.setContent(createProxyTlvsPopupLayout(proxyTlVs, popup));
        return popup;
    }

    /**
     * Convenience overload that passes null for copyToClipboard, so a click on the link skips the
     * AuditLog call.
     */
    @NotNull
    public Component createValueComponent(boolean showLabel, String showLinkText, String label, Window popup) {
        return createValueComponent(showLabel, showLinkText, label, popup, null);
    }

    /**
     * With showLabel false, the result is just the label styled as a value, and showLinkText,
     * popup and copyToClipboard are ignored. With true, it is a horizontal layout of the label
     * plus a small link button that opens popup.
     */
    @NotNull
    public Component createValueComponent(boolean showLabel, String showLinkText, String label, Window popup, @Nullable String copyToClipboard) {
        HorizontalLayout valueLayout = new StyledHorizontalLayout();
        valueLayout.setStyleName("hmq-value");
        valueLayout.setSpacing(false);
        valueLayout.setMargin(false);
        Label labelComponent = new Label(label);
        if (showLabel) {
            Button link = new Button(showLinkText);
            link.setStyleName("hmq-link-button");
            link.addStyleName("hmq-link-button-small");
            // On each click, the optional copyToClipboard text is first passed to AuditLog; then
            // the popup is centred, attached to the UI and raised above other windows. ui must be
            // set by the time the click happens.
            link.addClickListener((Button.ClickListener) clickEvent -> {
                if (copyToClipboard != null) {
                    AuditLog.copyToClipboard(this.ui, copyToClipboard);
                }

                popup.center();
                this.ui.addWindow(popup);
                popup.bringToFront();
            });
            valueLayout.addComponents(labelComponent, link);
            return valueLayout;
        } else {
            labelComponent.setStyleName("hmq-value");
            return labelComponent;
        }
    }

    /**
     * Falls back to "No quality of service set" when the subscription has no QoS or its level
     * matches no QualityOfService constant. Otherwise it uses the constant's display text, so
     * level 1 gives "1 - At Least Once".
     */
    @NotNull
    public Label createQosLabel(Subscription subscription) {
        String qosAsString = "No quality of service set";
        Label qosLabel;
        // Checking for null first is required because fromEpLevel reads getLevel on its argument.
        if (subscription.getQos() != null) {
            QualityOfService qos = QualityOfService.fromEpLevel(subscription.getQos());
            if (qos != null) {
                qosAsString = qos.toString();
            }
            qosLabel = new Label(qosAsString);
        }else{
            qosLabel = new Label(qosAsString);
        }

        return qosLabel;
    }

    /**
     * Splits subscriptions by whether the manager's parseSharedFilter returns non-null for the
     * topic. The result always holds both keys, "Shared" and "Single", and either list may be
     * empty.
     */
    public Map<String, List<Subscription>> splitSharedSubscriptions(Set<Subscription> subscriptions, SharedSubscriptionManager sharedSubscriptionManager) {
        Map<String, List<Subscription>> allSubscriptions = new HashMap<>();
        List<Subscription> shared = new ArrayList<>();
        List<Subscription> single = new ArrayList<>();
        for(Subscription subscription : subscriptions){
            if(sharedSubscriptionManager.parseSharedFilter(subscription.getTopic()) != null){
                shared.add(subscription);
            }else{
                single.add(subscription);
            }
        }
        // Only the shared list is sorted, by Subscription's natural ordering; the single list
        // keeps the order in which the input set was iterated.
        Collections.sort(shared);
        allSubscriptions.put("Shared", shared);
        allSubscriptions.put("Single", single);
        return allSubscriptions;
    }

    /**
     * Every popup starts from a ShowMoreWindow bound to ui with the extra hmq-show-more style; the
     * certificate builder adds one more style on top.
     */
    @NotNull
    private Window createPopupWindow() {
        ShowMoreWindow popup = new ShowMoreWindow(this.ui);
        popup.addStyleName("hmq-show-more");
        return popup;
    }

    /**
     * The layout has three rows: a title bar with an info icon, the title and a close icon; a
     * content block with a caption and the text; and a button row with copy on the left and OK on
     * the right.
     */
    @NotNull
    private VerticalLayout createTextPopupLayout(String title, String text, Window popup) {
        VerticalLayout popupLayout = new StyledVerticalLayout();
        popupLayout.setSpacing(true);
        popupLayout.setMargin(false);
        popupLayout.setStyleName("hmq-popup-layout");

        Label titleLabel = new Label(title);
        Label statusLabel = new Label("Content");
        TextArea textArea = new TextArea();

        CopyButton copyButton = new CopyButton();
        CloseButton okButton = new CloseButton(popup, false, "OK");

        // popup title
        HorizontalLayout popupTitleLayout = new StyledHorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");
        popupTitleLayout.setSpacing(false);
        popupTitleLayout.setMargin(false);

        Label certificateClientLabel = new Label();
        certificateClientLabel.setIcon(FontAwesome.INFO_CIRCLE);
        certificateClientLabel.setStyleName("hmq-clients-help-head");
        titleLabel.setStyleName("hmq-clients-help-head");

        CloseButton closeIcon = new CloseButton(popup, true, "OK");

        // The icon, title and close icon are added in this order, so the close icon ends up at the
        // right edge of the full-width title bar.
        popupTitleLayout.addComponents(certificateClientLabel, titleLabel, closeIcon);

        // content
        statusLabel.setStyleName("hmq-key");
        textArea.setValue(text);
        textArea.setStyleName("hmq-popup-textarea");
        // Disabling the text area keeps the displayed text from being edited in the popup.
        textArea.setEnabled(false);

        VerticalLayout contentLayout = new StyledVerticalLayout();
        contentLayout.setStyleName("hmq-show-more-content");
        contentLayout.setSpacing(false);
        contentLayout.setMargin(false);
        contentLayout.addComponents(statusLabel, textArea);

        // layout for buttons
        HorizontalLayout confirmLayout = new StyledHorizontalLayout();
        confirmLayout.setSpacing(true);
        confirmLayout.setMargin(false);
        confirmLayout.setSizeFull();
        confirmLayout.setStyleName("hmq-confirm-buttons");

        confirmLayout.addComponents(copyButton, okButton);
        confirmLayout.setComponentAlignment(copyButton, Alignment.MIDDLE_LEFT);
        confirmLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        popupLayout.addComponents(popupTitleLayout, contentLayout, confirmLayout);

        return popupLayout;
    }

    /**
     * The binary popup uses the same frame as the text popup, plus a format selector above the
     * content and a download button between copy and OK.
     */
    @NotNull
    private VerticalLayout createBinaryPopupLayout(String title, byte[] contentAsBytes, Window popup) {
        VerticalLayout popupLayout = new StyledVerticalLayout();
        popupLayout.setSpacing(true);
        popupLayout.setMargin(false);
        popupLayout.setStyleName("hmq-popup-layout");

        Label titleLabel = new Label(title);
        Label statusLabel = new Label("Show as");
        ComboBox<String> dataFormat = new ComboBox<>();

        Label contentLabel = new Label("Content");
        TextArea contentTextArea = new TextArea();

        CopyButton copyButton = new CopyButton();
        // The download name is derived from the title: "Will Payload" becomes "will payload", then
        // "will_payload", then "will_payload.dat". Spaces are replaced before trim, so padding
        // spaces also become underscores and " Will Payload " gives "_will_payload_.dat".
        XmlValueReader downloadFile =
                new XmlValueReader(title.toLowerCase().replace(" ", "_").trim() + ".dat",
                        contentAsBytes);
        CloseButton okButton = new CloseButton(popup, false, "OK");

        // popup title
        HorizontalLayout popupTitleLayout = new StyledHorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");
        popupTitleLayout.setSpacing(false);
        popupTitleLayout.setMargin(false);

        Label certificateClientLabel = new Label();
        certificateClientLabel.setIcon(FontAwesome.INFO_CIRCLE);
        certificateClientLabel.setStyleName("hmq-clients-help-head");
        titleLabel.setStyleName("hmq-clients-help-head");

        CloseButton closeIcon = new CloseButton(popup, true, "OK");

        popupTitleLayout.addComponents(certificateClientLabel, titleLabel, closeIcon);

        // content
        statusLabel.setStyleName("hmq-key");
        // These item strings must match the case labels in bindContentFormatSwitch exactly; any
        // choice that matches no case label shows the UTF-8 view.
        dataFormat.setItems("UTF-8 String", "Hexadecimal", "Binary");
        dataFormat.setStyleName("hmq-content-combobox");
        // Empty selection is then disallowed and typing is blocked, so the user can only pick one
        // of the three listed formats.
        dataFormat.setValue("UTF-8 String");
        dataFormat.setEmptySelectionAllowed(false);
        dataFormat.setTextInputAllowed(false);

        // The listener is registered after the initial UTF-8 selection was set, so it does not
        // fire for that selection, and the text area is filled directly below. Each later
        // selection replaces the whole text.
        bindContentFormatSwitch(contentAsBytes, dataFormat, contentTextArea);

        contentLabel.setStyleName("hmq-key");
        // The initial text matches the preselected "UTF-8 String". Byte sequences that are not
        // valid UTF-8 are decoded to the replacement character rather than failing.
        contentTextArea.setValue(new String(contentAsBytes, Charsets.UTF_8));
        contentTextArea.setStyleName("hmq-popup-textarea");
        contentTextArea.setEnabled(false);

        VerticalLayout contentLayout = new StyledVerticalLayout();
        contentLayout.setStyleName("hmq-show-more-content");
        contentLayout.setSpacing(false);
        contentLayout.setMargin(false);
        // The empty Label adds a blank line between the selector and the content caption.
        contentLayout.addComponents(statusLabel, dataFormat, new Label(), contentLabel,
                contentTextArea);

        // layout for buttons
        HorizontalLayout confirmLayout = new StyledHorizontalLayout();
        confirmLayout.setSpacing(true);
        confirmLayout.setMargin(false);
        confirmLayout.setSizeFull();
        confirmLayout.setStyleName("hmq-confirm-buttons");

        confirmLayout.addComponents(copyButton, downloadFile, okButton);
        confirmLayout.setComponentAlignment(copyButton, Alignment.MIDDLE_LEFT);
        confirmLayout.setComponentAlignment(downloadFile, Alignment.MIDDLE_CENTER);
        confirmLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        popupLayout.addComponents(popupTitleLayout,
                contentLayout,
                confirmLayout);

        return popupLayout;
    }

    /**
     * Certificate popup: a title bar, a row of three columns (issuer names, validity with issuer
     * location, extensions) and a single OK button.
     */
    @NotNull
    private VerticalLayout createCertificatePopupLayout(Certificate certificate, Window popup) {
        // This extra style goes on the window itself, which the text, binary and TLV builders
        // never restyle.
        popup.addStyleName("hmq-popup-certificate");
        VerticalLayout popupLayout = new StyledVerticalLayout();
        popupLayout.setSpacing(true);
        popupLayout.setMargin(false);
        popupLayout.setStyleName("hmq-popup-layout");

        Label title = new Label("Client Certificate");
        title.setStyleName("hmq-clients-help-head");

        // popup title
        HorizontalLayout popupTitleLayout = new StyledHorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");
        popupTitleLayout.setSpacing(false);
        popupTitleLayout.setMargin(false);

        Label certificateClientLabel = new Label();
        certificateClientLabel.setIcon(FontAwesome.INFO_CIRCLE);
        certificateClientLabel.setStyleName("hmq-clients-help-head");

        CloseButton closeIcon = new CloseButton(popup, true, "OK");

        popupTitleLayout.addComponents(certificateClientLabel, title, closeIcon);


        HorizontalLayout headLayout = new StyledHorizontalLayout();
        headLayout.setStyleName("hmq-popup-content");
        headLayout.setSizeFull();
        headLayout.setSpacing(true);
        headLayout.setMargin(false);

        VerticalLayout issuerLayout = createIssuerLayout(certificate);
        VerticalLayout certificateDetailsLayout = createCertificateDetailsLayout(certificate);
        VerticalLayout extensionsLayout = createExtensionsLayout(certificate);

        headLayout.addComponents(issuerLayout, certificateDetailsLayout, extensionsLayout);
        // The three ratios add up to 1.0 and split the row's width into about 33, 27 and 40
        // percent across the columns.
        headLayout.setExpandRatio(issuerLayout, 0.33f);
        headLayout.setExpandRatio(certificateDetailsLayout, 0.27f);
        headLayout.setExpandRatio(extensionsLayout, 0.4f);


        CloseButton okButton = new CloseButton(popup, false, "OK");

        // layout for buttons
        HorizontalLayout confirmLayout = new StyledHorizontalLayout();
        confirmLayout.setSpacing(true);
        confirmLayout.setMargin(false);
        confirmLayout.setSizeFull();
        confirmLayout.setStyleName("hmq-confirm-buttons");

        confirmLayout.addComponents(okButton);
        confirmLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        popupLayout.addComponents(popupTitleLayout, headLayout, confirmLayout);

        return popupLayout;
    }

    /**
     * Same frame as the certificate popup, but the body is a single column built by
     * createTlvsLayout.
     */
    @NotNull
    private VerticalLayout createProxyTlvsPopupLayout(List<HaProxyTlv> proxyTlVs, Window popup) {
        VerticalLayout popupLayout = new StyledVerticalLayout();
        popupLayout.setSpacing(true);
        popupLayout.setMargin(false);
        popupLayout.setStyleName("hmq-popup-layout");

        Label title = new Label("Proxy Protocol TLVs");
        title.setStyleName("hmq-clients-help-head");

        // popup title
        HorizontalLayout popupTitleLayout = new StyledHorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");
        popupTitleLayout.setSpacing(false);
        popupTitleLayout.setMargin(false);

        Label certificateClientLabel = new Label();
        certificateClientLabel.setIcon(FontAwesome.INFO_CIRCLE);
        certificateClientLabel.setStyleName("hmq-clients-help-head");

        CloseButton closeIcon = new CloseButton(popup, true, "OK");

        popupTitleLayout.addComponents(certificateClientLabel, title, closeIcon);


        VerticalLayout headLayout = createTlvsLayout(proxyTlVs);
        headLayout.setStyleName("hmq-popup-content");


        CloseButton okButton = new CloseButton(popup, false, "OK");

        // layout for buttons
        HorizontalLayout confirmLayout = new StyledHorizontalLayout();
        confirmLayout.setSpacing(true);
        confirmLayout.setMargin(false);
        confirmLayout.setSizeFull();
        confirmLayout.setStyleName("hmq-confirm-buttons");

        confirmLayout.addComponents(okButton);
        confirmLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        popupLayout.addComponents(popupTitleLayout, headLayout, confirmLayout);

        return popupLayout;
    }

    /**
     * Lists each TLV as two labels in list order: the enum name of its type as key and its content
     * decoded as UTF-8 as value.
     */
    private VerticalLayout createTlvsLayout(List<HaProxyTlv> proxyTlVs) {
        VerticalLayout valueLayout = new StyledVerticalLayout();
        valueLayout.setSpacing(false);
        valueLayout.setMargin(false);

        for (HaProxyTlv proxyTlv : proxyTlVs) {
            byte[] content = proxyTlv.getContent();
            HAProxyTLV.Type type = proxyTlv.getType();
            Label tlvLabel = new Label(type.name());
            // Content is always decoded as UTF-8 text, so non-text TLV bytes show as whatever that
            // decoding produces, with replacement characters where it fails.
            Label tlvValueLabel = new Label(new String(content, Charsets.UTF_8));
            tlvLabel.setStyleName("hmq-key");
            tlvValueLabel.setStyleName("hmq-value");
            valueLayout.addComponents(tlvLabel, tlvValueLabel);

        }
        return valueLayout;
    }

    /**
     * General column with common name, organization, organizational unit and serial number, all
     * read from the certificate's issuer name rather than its subject.
     */
    @NotNull
    private VerticalLayout createIssuerLayout(Certificate certificate) {
        X500Name issuer = certificate.getIssuer();
        RDN[] ou = issuer.getRDNs(BCStyle.OU);
        RDN[] o = issuer.getRDNs(BCStyle.O);
        RDN[] cn = issuer.getRDNs(BCStyle.CN);

        // Only the first RDN of each type, and the first attribute in it, is used. A missing type
        // gives an empty string, so an issuer "CN=Root, O=Org" shows an empty organizational unit.
        String ouString = ou.length > 0 ? IETFUtils.valueToString(ou[0].getFirst().getValue()) : "";
        String oString = o.length > 0 ? IETFUtils.valueToString(o[0].getFirst().getValue()) : "";
        String cnString = cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : "";
        // The serial number is shown as a decimal BigInteger string.
        String serialNr = certificate.getSerialNumber().toString();

        VerticalLayout generalLayout = new StyledVerticalLayout();
        generalLayout.setMargin(false);
        generalLayout.setSpacing(false);

        HorizontalLayout generalHeadLayout = new StyledHorizontalLayout();
        Label general = new Label("General");
        generalHeadLayout.setStyleName("hmq-info-heading");
        generalHeadLayout.addComponent(general);
        generalHeadLayout.setSpacing(false);
        generalHeadLayout.setMargin(false);

        Label commonName = new Label("Common Name");
        Label organization = new Label("Organization");
        Label organizationalUnit = new Label("Organizational Unit");
        Label serial = new Label("Serial");

        commonName.setStyleName("hmq-key");
        organization.setStyleName("hmq-key");
        organizationalUnit.setStyleName("hmq-key");
        serial.setStyleName("hmq-key");

        Label commonNameValue = new Label(cnString);
        Label organizationValue = new Label(oString);
        Label organizationalUnitValue = new Label(ouString);
        Label serialValue = new Label(serialNr);

        commonNameValue.setStyleName("hmq-value");
        organizationValue.setStyleName("hmq-value");
        organizationalUnitValue.setStyleName("hmq-value");
        serialValue.setStyleName("hmq-value");

        generalLayout.addComponents(generalHeadLayout,
                commonName, commonNameValue,
                organization, organizationValue,
                organizationalUnit, organizationalUnitValue,
                serial, serialValue);

        return generalLayout;
    }

    /**
     * Second column: X.509 version, validity period, and the issuer's country and state, picked
     * the same way as the names in createIssuerLayout.
     */
    @NotNull
    private VerticalLayout createCertificateDetailsLayout(Certificate certificate) {
        X500Name issuer = certificate.getIssuer();
        RDN[] c = issuer.getRDNs(BCStyle.C);
        RDN[] s = issuer.getRDNs(BCStyle.ST);

        String c_string = c.length > 0 ? IETFUtils.valueToString(c[0].getFirst().getValue()) : "";
        String s_string = s.length > 0 ? IETFUtils.valueToString(s[0].getFirst().getValue()) : "";

        VerticalLayout certificateLayout = new StyledVerticalLayout();
        certificateLayout.setSpacing(false);
        certificateLayout.setMargin(false);

        HorizontalLayout generalHeadLayout = new StyledHorizontalLayout();
        // The header label has no text, so this column's heading row stays blank next to the
        // "General" heading.
        Label general = new Label();
        generalHeadLayout.setStyleName("hmq-info-heading");
        generalHeadLayout.addComponent(general);
        generalHeadLayout.setSpacing(false);
        generalHeadLayout.setMargin(false);

        Label x509Version = new Label("X.509 Version");
        Label validFrom = new Label("Valid From");
        Label validUntil = new Label("Valid Until");
        Label country = new Label("Country");
        Label state = new Label("State");

        x509Version.setStyleName("hmq-key");
        validFrom.setStyleName("hmq-key");
        validUntil.setStyleName("hmq-key");
        country.setStyleName("hmq-key");
        state.setStyleName("hmq-key");

        // getVersionNumber gives the human version number, for example 3 for a v3 certificate, not
        // the zero-based encoded field.
        Label x509VersionValue = new Label(certificate.getVersionNumber() + "");
        // Both dates go through java.util.Date into a Joda LocalDateTime, so they are shown in the
        // JVM's default time zone with no zone marker.
        Label validFromValue = new Label(LocalDateTime.fromDateFields(certificate.getStartDate().getDate()).toString(DATE_TIME_PATTERN));
        Label validUntilValue = new Label(LocalDateTime.fromDateFields(certificate.getEndDate().getDate()).toString(DATE_TIME_PATTERN));
        Label countryValue = new Label(c_string);
        Label stateValue = new Label(s_string);

        x509VersionValue.setStyleName("hmq-value");
        validFromValue.setStyleName("hmq-value");
        validUntilValue.setStyleName("hmq-value");
        countryValue.setStyleName("hmq-value");
        stateValue.setStyleName("hmq-value");

        certificateLayout.addComponents(generalHeadLayout,
                x509Version, x509VersionValue,
                validFrom, validFromValue,
                validUntil, validUntilValue,
                country, countryValue,
                state, stateValue);

        return certificateLayout;
    }

    /**
     * Third column: a heading, then one key/value pair per extension with critical ones first, or
     * a "No Extensions Found" line when the certificate has none.
     */
    @NotNull
    private VerticalLayout createExtensionsLayout(Certificate certificate) {
        // Must run before addExtensionRows, which reads extensionNames.
        initExtensionNames();
        VerticalLayout extensionsLayout = new StyledVerticalLayout();

        HorizontalLayout extensionsHeadLayout = new StyledHorizontalLayout();
        Label extensions = new Label("Extensions");
        extensionsHeadLayout.setStyleName("hmq-info-heading");
        extensionsHeadLayout.addComponent(extensions);
        extensionsHeadLayout.setSpacing(false);
        extensionsHeadLayout.setMargin(false);

        extensionsLayout.addComponent(extensionsHeadLayout);
        extensionsLayout.setSpacing(false);
        extensionsLayout.setMargin(false);

        Extensions extensionsObject = certificate.getTBSCertificate().getExtensions();
        // Certificates without an extensions block return early with only the placeholder line
        // under the heading.
        if (extensionsObject == null) {
            Label noExtensionsFound = new Label("No Extensions Found");
            noExtensionsFound.setStyleName("hmq-value");
            extensionsLayout.addComponent(noExtensionsFound);

            return extensionsLayout;
        }
        // Critical and non-critical OIDs are fetched separately so the two addExtensionRows calls
        // can list all critical extensions before any non-critical one.
        ASN1ObjectIdentifier[] criticalExtensionOIDs = extensionsObject.getCriticalExtensionOIDs();
        ASN1ObjectIdentifier[] nonCriticalExtensionOIDs = extensionsObject.getNonCriticalExtensionOIDs();

        addExtensionRows(certificate, extensionsLayout, criticalExtensionOIDs);
        addExtensionRows(certificate, extensionsLayout, nonCriticalExtensionOIDs);

        return extensionsLayout;
    }

    /**
     * Adds one caption/value label pair per OID, in array order. The caption is looked up in
     * extensionNames by the dotted OID string.
     */
    private void addExtensionRows(Certificate certificate,
                                  VerticalLayout extensionsLayout,
                                  ASN1ObjectIdentifier[] extensionIds) {

        for (ASN1ObjectIdentifier extensionId : extensionIds) {
            Label extensionLabel = new Label(extensionNames.get(extensionId.getId()));
            Label extensionValue = new Label(getExtensionValue(certificate, extensionId));

            extensionLabel.setStyleName("hmq-key");
            extensionValue.setStyleName("hmq-value");

            extensionsLayout.addComponents(extensionLabel, extensionValue);
        }
    }

    /**
     * Looks the extension up again from the certificate and renders its parsed ASN.1 value with
     * the library's toString form, which shows the ASN.1 structure rather than formatted text.
     */
    private String getExtensionValue(Certificate certificate, ASN1ObjectIdentifier extensionId) {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        ASN1Encodable asn1Encodable = extensions.getExtensionParsedValue(extensionId);

        return asn1Encodable.toASN1Primitive().toString();
    }

    /**
     * Replaces the whole map on every call; only the extensions listed here get a display name.
     */
    private void initExtensionNames() {
        extensionNames = new HashMap<>();
        extensionNames.put("2.5.29.14", "Subject Key Identifier");
        extensionNames.put("2.5.29.15", "Key Usage");
        extensionNames.put("2.5.29.17", "Subject Alternative Name");
        extensionNames.put("2.5.29.19", "Basic Constraints");
        extensionNames.put("2.5.29.20", "CRL Number");
        extensionNames.put("2.5.29.31", "CRL Distribution Points");
        extensionNames.put("2.5.29.32", "Certificate Policies");
        extensionNames.put("2.5.29.35", "Authority Key Identifier");
        extensionNames.put("2.5.29.37", "Extended Key Usage");
    }

    // Precomputes hex and binary renderings; the combo box switches the text area between them
    private void bindContentFormatSwitch(byte[] contentAsBytes,
                                         ComboBox<String> dataFormat,
                                         TextArea contentTextArea) {
        // Hex.encodeHex yields two characters per byte, and the loop below cuts the string into
        // pairs, each followed by a space, so the bytes {5, 18} become "05 12 " with a trailing
        // space. An empty array gives an empty string.
        String content = Hex.encodeHex(contentAsBytes);
        StringBuilder hexValueBuilder = new StringBuilder();
        for (int i = 0; i < content.length(); i += 2) {
            hexValueBuilder.append(content, i, i + 2);
            hexValueBuilder.append(" ");
        }
        StringBuilder binaryValueBuilder = new StringBuilder();
        // i & 0xFF turns the signed byte into 0 to 255, so -1 prints as "11111111" instead of
        // thirty-two ones. %8s left-pads with spaces and replace turns those into zeros, so 5 goes
        // from "101" to "     101" to "00000101".
        for (byte i : contentAsBytes) {
            binaryValueBuilder.append(
                    String.format("%8s", Integer.toBinaryString(i & 0xFF)).replace(' ', '0'));
            binaryValueBuilder.append(" ");
        }
        // Both strings are built once here and reused on every switch. Any selected value other
        // than "Binary" or "Hexadecimal", including "UTF-8 String", shows the UTF-8 decoding
        // again.
        dataFormat.addValueChangeListener(valueChangeEvent -> {
            switch (valueChangeEvent.getValue()) {
                case "Binary":
                    contentTextArea.setValue(binaryValueBuilder.toString());
                    break;
                case "Hexadecimal":
                    contentTextArea.setValue(hexValueBuilder.toString());
                    break;
                default:
                    contentTextArea.setValue(new String(contentAsBytes, Charsets.UTF_8));
                    break;
            }
        });
    }

    public UI getUi() {
        return ui;
    }

    /**
     * Must be called with a non-null UI before any help panel, popup or value component is built,
     * because they all read this.ui.
     */
    public void setUi(UI ui) {
        this.ui = ui;
        // Reads the locale from the page's web browser details, so number formatting follows the
        // browser's locale rather than the server's.
        this.numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());

    }

    /**
     * Returns the default-locale instance until setUi has run.
     */
    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

}
