/*
 * Copies text to the clipboard through AuditLog. On click it climbs from the button to the
 * enclosing Window, or to the topmost parent when there is none. It then searches depth-first for
 * the first text field and hands over that field's value.
 */
package app.ui.button;

import audit.AuditLog;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

/**
 * Copies the text of the text field in the same window (or view) to the clipboard.
 */
public class CopyButton extends Button {

    public CopyButton() {
        super("Copy", VaadinIcons.COPY);
        addClickListener(event -> {
            Component root = this;
            // Stopping at the first Window ancestor keeps the search inside the button's own
            // window rather than the whole UI.
            while (root.getParent() != null && !(root instanceof com.vaadin.ui.Window)) {
                root = root.getParent();
            }
            final AbstractTextField field = findTextField(root);
            // When no text field lies below the root, nothing is copied.
            if (field != null) {
                AuditLog.copyToClipboard(getUI(), field.getValue());
            }
        });
    }

    private static AbstractTextField findTextField(final Component component) {
        if (component instanceof AbstractTextField) {
            return (AbstractTextField) component;
        }
        if (component instanceof HasComponents) {
            // Children are searched in their container order, so the first field reached wins.
            for (final Component child : (HasComponents) component) {
                final AbstractTextField found = findTextField(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
