package options;

import com.google.common.base.Optional;

/**
 * The connection info of a client as the listener keeps it on the client's channel: its name (the
 * client id), an optional text, and whether it is visible and may not be cached. Nodes answer a
 * client connection info request with it; trace recordings match packets by its name.
 */
public interface Option {

    String getName();

    Optional<String> getText();

    boolean isVisible();

    boolean isNoCache();
}
