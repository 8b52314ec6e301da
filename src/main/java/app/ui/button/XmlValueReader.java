/*
 * A button that downloads the given bytes as a file named fileName, through a FileDownloader that
 * serves a StreamResource with a generic binary MIME type.
 */
package app.ui.button;

import annotations.NotNull;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;

import java.io.ByteArrayInputStream;

/**
 * Downloads the given bytes as a file of the given name.
 */
public class XmlValueReader extends Button {

    public XmlValueReader(final @NotNull String fileName, final @NotNull byte[] content) {
        super("Download", VaadinIcons.DOWNLOAD);
        // Each download opens a fresh stream over the same byte array.
        final StreamResource resource = new StreamResource(() -> new ByteArrayInputStream(content), fileName);
        resource.setMIMEType("application/octet-stream");
        new FileDownloader(resource).extend(this);
    }
}
