package app.mqtt.packet;

import com.vaadin.ui.Label;

/**
 * The value half of a name/value pair in a view (theme style {@code hmq-value-label}).
 */
public class ValueLabel extends Label {

    public ValueLabel(final String text) {
        super(text);
        addStyleName("hmq-value-label");
    }
}
