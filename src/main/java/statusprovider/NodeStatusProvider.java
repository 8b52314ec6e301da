package statusprovider;

import annotations.NotNull;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import status.NodeStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence this node runs with, and who hears of a change. No licence is read or made here, so
 * a node runs with {@link NodeStatus#TRIAL} until a licence is set.
 */
@LazySingleton
public class NodeStatusProvider {

    /**
     * Told the old and the new licence when the licence changes.
     */
    public interface LicenseListener {
        void licenseChanged(@NotNull NodeStatus oldLicense, @NotNull NodeStatus newLicense);
    }

    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();
    private volatile @NotNull NodeStatus status = NodeStatus.TRIAL;

    public @NotNull NodeStatus getStatus() {
        return status;
    }

    public void setStatus(@NotNull final NodeStatus newStatus) {
        final NodeStatus old = status;
        status = newStatus;
        for (final LicenseListener listener : listeners) {
            listener.licenseChanged(old, newStatus);
        }
    }

    public void addListener(@NotNull final LicenseListener listener) {
        listeners.add(listener);
    }
}
