package events;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

import java.util.stream.Collectors;

/**
 * The user properties of a message: an immutable list of name/value pairs.
 */
public class EventPayload {

    public static final EventPayload EMPTY = new EventPayload(ImmutableList.of());

    private final ImmutableList<NameValue> eventIds;

    private EventPayload(final ImmutableList<NameValue> eventIds) {
        this.eventIds = eventIds;
    }

    public static EventPayload of(final ImmutableList<NameValue> eventIds) {
        return eventIds.isEmpty() ? EMPTY : new EventPayload(eventIds);
    }

    public ImmutableList<NameValue> getEventIds() {
        return eventIds;
    }

    /**
     * These properties as extensions see them: the values of each name, in order.
     */
    public UserProperties toUserProperties() {
        return name -> eventIds.stream().filter(nameValue -> nameValue.getName().equals(name))
                .map(NameValue::getValue).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof EventPayload && eventIds.equals(((EventPayload) o).eventIds));
    }

    @Override
    public int hashCode() {
        return eventIds.hashCode();
    }
}
