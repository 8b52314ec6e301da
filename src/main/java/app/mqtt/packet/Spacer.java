package app.mqtt.packet;

import com.vaadin.ui.CssLayout;

/**
 * An empty block that separates the parts of a view (theme style {@code hmq-spacer}).
 */
public class Spacer extends CssLayout {

    public Spacer() {
        setPrimaryStyleName("hmq-spacer");
        setWidth("100%");
    }
}
