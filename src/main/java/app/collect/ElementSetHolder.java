package app.collect;

import com.google.common.collect.ImmutableSet;

import subscription.Subscription;

public class ElementSetHolder {

    private final ImmutableSet<Subscription> elements;

    /**
     * Stores the given set as passed, without a null check, so a null argument makes getElements
     * return null.
     */
    public ElementSetHolder(ImmutableSet<Subscription> elements) {
        this.elements = elements;
    }

    /**
     * Returns the stored set itself; being an ImmutableSet, callers cannot alter it.
     */
    public ImmutableSet<Subscription> getElements() {
        return elements;
    }
}
