package ui;

import annotations.NotNull;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a file to the browser when the extended button is clicked. The file is asked for at that
 * moment: the listeners' {@link ProgressListener#onSave()} hands it over with {@link #setFile};
 * when it cannot be sent, they hear {@link ProgressListener#onCancel()}.
 */
public class DownloadProgressExtension extends FileDownloader {

    private final @NotNull List<ProgressListener> listeners = new CopyOnWriteArrayList<>();

    public DownloadProgressExtension() {
        // Nothing to send until a file is handed over.
        super(new StreamResource(() -> null, "download"));
    }

    public void addListener(final @NotNull ProgressListener listener) {
        listeners.add(listener);
    }

    public void setFile(final @NotNull String path) {
        setFileDownloadResource(new FileResource(new File(path)));
    }

    @Override
    public boolean handleConnectorRequest(final VaadinRequest request, final VaadinResponse response, final String path)
            throws IOException {
        if (!path.matches("dl(/.*)?")) {
            return super.handleConnectorRequest(request, response, path);
        }
        final VaadinSession session = getSession();
        session.lock();
        try {
            for (final ProgressListener listener : listeners) {
                listener.onSave();
            }
        } finally {
            session.unlock();
        }
        final boolean sent;
        try {
            sent = super.handleConnectorRequest(request, response, path);
        } catch (final IOException | RuntimeException e) {
            notifyCancel(session);
            throw e;
        }
        if (!sent) {
            notifyCancel(session);
        }
        return sent;
    }

    private void notifyCancel(final @NotNull VaadinSession session) {
        session.lock();
        try {
            for (final ProgressListener listener : listeners) {
                listener.onCancel();
            }
        } finally {
            session.unlock();
        }
    }

    /**
     * Hears the user save the file, or the sending fail.
     */
    public interface ProgressListener {

        void onSave();

        void onCancel();
    }
}
