package layouts;

import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/**
 * A vertical layout that carries the theme's {@code hmq-vertical-layout} style.
 */
public class StyledVerticalLayout extends VerticalLayout {

    public StyledVerticalLayout(final Component... children) {
        super(children);
        addStyleName("hmq-vertical-layout");
    }
}
