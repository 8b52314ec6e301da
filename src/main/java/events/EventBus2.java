package events;

import annotations.NotNull;

import javax.inject.Inject;

/**
 * A view's handle on the control center's {@link EventBus}: an object registered here gets the
 * bus's events on its {@code @Subscribe} methods until it is taken off again.
 */
public class EventBus2 {

    private final @NotNull EventBus eventBus;

    @Inject
    public EventBus2(final @NotNull EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void register(final @NotNull Object listener) {
        eventBus.register(listener);
    }

    public void subscribe(final @NotNull Object listener) {
        eventBus.register(listener);
    }

    public void attach(final @NotNull Object listener) {
        eventBus.register(listener);
    }

    public void unregister(final @NotNull Object listener) {
        eventBus.unregister(listener);
    }

    public void unsubscribe(final @NotNull Object listener) {
        eventBus.unregister(listener);
    }

    public void detach(final @NotNull Object listener) {
        eventBus.unregister(listener);
    }
}
