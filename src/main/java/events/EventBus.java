package events;

/**
 * The control center's event bus: events are delivered to the {@code @Subscribe} methods of the
 * registered objects on the posting thread.
 */
public class EventBus extends com.google.common.eventbus.EventBus {

    public void publish(final Object event) {
        post(event);
    }

    /**
     * EventBus2 reaches this same bus, so a view that takes itself off through both (BackupView.detach) is
     * removed by the first call; the second finds nothing, which must not fail the navigation away.
     */
    @Override
    public void unregister(final Object listener) {
        try {
            super.unregister(listener);
        } catch (final IllegalArgumentException notRegistered) {
            // already taken off
        }
    }
}
