/*
 * Icon-only button whose click is handled by a RemoveSubscriptionListener built from the cluster
 * channel, owner node, client id, topic and UI given at construction.
 */
package app.ui.button;

import channel.Channel2;
import listener.RemoveSubscriptionListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

public class RemoveSubscriptionButton extends Button {

    public RemoveSubscriptionButton(Channel2 cluster, String owner, String clientId, String topic, UI ui) {
        this.addClickListener(new RemoveSubscriptionListener(cluster, owner,
                clientId, topic, ui));
        setIcon(FontAwesome.TIMES_CIRCLE);
        setStyleName("hmq-content-button-icon-only");
    }
}
