/*
 * Maps a navigation state to a view. The view name is the part before the first slash, and each
 * request builds a fresh view through that name's provider.
 */
package controlcenter.ui;

import annotations.NotNull;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewProvider;

import java.util.Map;

import javax.inject.Provider;

/**
 * Finds the views by name and lets Guice create them, a new instance on each navigation.
 */
public class GuiceViewProvider implements ViewProvider {

    private final @NotNull Map<String, Provider<View>> views;

    public GuiceViewProvider(final @NotNull Map<String, Provider<View>> views) {
        this.views = views;
    }

    @Override
    public String getViewName(final String viewAndParameters) {
        // For example, "Dashboard/7" gives "Dashboard". An unknown name returns null, which tells
        // the navigator this provider has no such view.
        final String name = viewAndParameters.split("/", 2)[0];
        return views.containsKey(name) ? name : null;
    }

    @Override
    public View getView(final String viewName) {
        final Provider<View> provider = views.get(viewName);
        return provider == null ? null : provider.get();
    }
}
