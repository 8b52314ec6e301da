/*
 * Download button whose click opens a trace download popup for one recording; the popup is also
 * subscribed to the event bus, but only while the button is attached.
 */
package app.ui.button;

import app.trace.download.TraceDownloadPopup;
import app.tracing.recording.TraceRecording;
import events.EventBus;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import download.DownloadService;

public class DownloadButton extends Button{
    private final EventBus registry;
    /**
     * Kept as a field so the same listener instance is registered on attach and unregistered on
     * detach.
     */
    private final TraceDownloadPopup clickListener;

    public DownloadButton(String caption, TraceRecording recording, String style, UI ui, DownloadService downloadService,
                             ListeningExecutorService listeningExecutorService, EventBus registry) {
        super(caption);
        this.registry = registry;
        setVisible(true);
        setStyleName(style);
        setIcon(FontAwesome.DOWNLOAD);
        clickListener = new TraceDownloadPopup(recording, ui, downloadService, listeningExecutorService, registry);
        addClickListener(clickListener);
    }


    @Override
    public void attach() {
        // Registers before super.attach and unregisters before super.detach, so events reach the
        // popup only while the button is attached.
        registry.register(clickListener);
        super.attach();
    }

    @Override
    public void detach() {
        registry.unregister(clickListener);
        super.detach();
    }
}
