package app.trace.download;

import annotations.NotNull;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The base of a download popup that a button opens in the given UI: the id of the current download
 * and the parts the popup shows. The title line; the info part with the size (showing
 * "calculating..." until it is known), the progress bar and its percentage; the hint part with the
 * error and its message (both HTML) and the hint that closing cancels.
 */
public abstract class BasePopup {

    protected final @NotNull AtomicReference<String> downloadId = new AtomicReference<>("");

    protected final @NotNull Label titleLabel =
            new Label("The log files of the trace recording are collected from all cluster nodes and zipped.");
    protected final @NotNull Label sizeLabel = new Label();
    protected final @NotNull ProgressBar progressBar = new ProgressBar(0f);
    protected final @NotNull Label progressLabel = new Label();
    protected final @NotNull VerticalLayout infoLabel = new StyledVerticalLayout();
    protected final @NotNull Label errorLabel = new Label("", ContentMode.HTML);
    protected final @NotNull Label messageLabel = new Label("", ContentMode.HTML);
    protected final @NotNull VerticalLayout hintLabel = new StyledVerticalLayout();

    protected BasePopup(final @NotNull UI ui) {
        titleLabel.addStyleName("hmq-trace-download-title");
        progressBar.setWidth("100%");
        final HorizontalLayout progress = new StyledHorizontalLayout(progressBar, progressLabel);
        progress.setWidth("100%");
        progress.setExpandRatio(progressBar, 1);
        infoLabel.addComponents(sizeLabel, progress);
        infoLabel.addStyleName("hmq-trace-download-info");
        hintLabel.addComponents(errorLabel, messageLabel,
                new Label("Closing this popup cancels the download."));
        hintLabel.addStyleName("hmq-trace-download-hint");
        reset();
    }

    /**
     * Back to the start of a download: size unknown, no progress, no error.
     */
    protected void reset() {
        sizeLabel.setValue("Size: calculating...");
        progressBar.setValue(0f);
        progressBar.setVisible(true);
        progressBar.removeStyleName("hmq-trace-zip-successful");
        progressBar.addStyleName("hmq-trace-zip-in-progress");
        progressLabel.setValue("0%");
        progressLabel.setVisible(true);
        errorLabel.setValue("");
        errorLabel.removeStyleName("hmq-error-label");
        messageLabel.setValue("");
    }
}
