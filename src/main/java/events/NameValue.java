/*
 * One user property pair. Equality and hashing use both name and value, compared in a null-safe
 * way, so two pairs match only when both parts match: ("a","1") is not equal to ("a","2").
 */
package events;

import java.util.Objects;

/**
 * One user property: a name and its value.
 */
public class NameValue {

    private final String name;
    private final String value;

    public NameValue(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public static NameValue of(final String name, final String value) {
        return new NameValue(name, value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // This uses instanceof rather than getClass, so a subclass instance with the same name and
        // value compares equal.
        if (!(o instanceof NameValue)) {
            return false;
        }
        final NameValue that = (NameValue) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
