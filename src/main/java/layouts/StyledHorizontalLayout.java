package layouts;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

/**
 * A horizontal layout that carries the theme's {@code hmq-horizontal-layout} style.
 */
public class StyledHorizontalLayout extends HorizontalLayout {

    public StyledHorizontalLayout(final Component... children) {
        super(children);
        addStyleName("hmq-horizontal-layout");
    }
}
