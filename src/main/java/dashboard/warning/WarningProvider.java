package dashboard.warning;

import java.util.List;

/**
 * Adds its warning to the given attention entries while its condition holds. Returns null when
 * done, or a future that completes once the entry is added.
 */
public interface WarningProvider {

    Object apply(List entries);
}
