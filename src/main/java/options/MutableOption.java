package options;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.Objects;

/**
 * An {@link Option} whose no-cache flag can be set after it is made. Besides name, text and the
 * visible flag it holds further values of the connection that stay on this node (the serializer
 * leaves them out).
 */
public class MutableOption implements Option {

    private final String name;
    private final String text;
    private final boolean visible;
    private final Object[] others;
    private boolean noCache;

    public MutableOption(final String name, final String text, final Object third, final Object fourth,
                         final boolean visible, final Object sixth, final Object seventh, final Object eighth) {
        this.name = name;
        this.text = text;
        this.visible = visible;
        this.others = new Object[]{third, fourth, sixth, seventh, eighth};
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Optional<String> getText() {
        return Optional.fromNullable(text);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(final boolean noCache) {
        this.noCache = noCache;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MutableOption that = (MutableOption) o;
        return visible == that.visible && noCache == that.noCache && Objects.equals(name, that.name)
                && Objects.equals(text, that.text) && Arrays.equals(others, that.others);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, text, visible, noCache);
    }
}
