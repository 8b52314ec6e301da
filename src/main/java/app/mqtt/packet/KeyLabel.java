package app.mqtt.packet;

import com.vaadin.ui.Label;

/**
 * The name half of a name/value pair in a view (theme style {@code hmq-key-label}).
 */
public class KeyLabel extends Label {

    public KeyLabel(final String text) {
        super(text);
        addStyleName("hmq-key-label");
    }
}
