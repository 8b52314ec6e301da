package icon;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;

/**
 * The icons of the control center, all font icons (no image files).
 */
public final class Icons {

    public static final Resource TRACE_RECORDINGS = VaadinIcons.RECORDS;
    public static final Resource SUBSCRIPTION_ICON = VaadinIcons.CONNECT;
    public static final Resource SHARED_ICON = VaadinIcons.SPLIT;
    public static final Resource ERROR_IMAGE = VaadinIcons.WARNING;
    public static final Resource SHARED_SUBSCRIPTIONS_HELP = VaadinIcons.SPLIT;

    private Icons() {
    }
}
