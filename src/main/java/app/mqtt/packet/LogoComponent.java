package app.mqtt.packet;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

/**
 * The product logo, drawn from a font icon and the product name (no image file).
 */
public class LogoComponent extends Label {

    public LogoComponent(final String styleName) {
        super(VaadinIcons.CLUSTER.getHtml() + " Nimbus", ContentMode.HTML);
        addStyleName("hmq-logo");
        addStyleName(styleName);
    }
}
