package events;

/**
 * The control center's event bus: events are delivered to the {@code @Subscribe} methods of the
 * registered objects on the posting thread.
 */
public class EventBus extends com.google.common.eventbus.EventBus {

    public void publish(final Object event) {
        post(event);
    }
}
