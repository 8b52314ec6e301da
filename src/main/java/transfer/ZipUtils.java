package transfer;

import events.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files of a download folder into one zip.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Creates the folder if it does not exist yet.
     */
    public static void prepareDirectory(final File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can not create directory " + directory);
        }
    }

    /**
     * Adds every file below the folder, as its path relative to base and its size, to the list.
     * Zip files are left out.
     */
    public static void collectFiles(final File directory, final List<Map.Entry<String, Integer>> files, final String base) {
        final File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files, base);
            } else if (!child.getName().endsWith(".zip")) {
                final String relative = new File(base).toURI().relativize(child.toURI()).getPath();
                files.add(new AbstractMap.SimpleImmutableEntry<>(relative, (int) child.length()));
            }
        }
    }

    /**
     * Writes the listed files (relative to base) into the zip at zipPath. A cancelled download
     * stops writing.
     */
    public static void writeZip(final String zipPath, final String base, final List<Map.Entry<String, Integer>> files,
                                final EventBus eventBus, final DownloadContext context) throws IOException {
        final byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (final Map.Entry<String, Integer> file : files) {
                if (context.isCanceled()) {
                    return;
                }
                zip.putNextEntry(new ZipEntry(file.getKey()));
                try (InputStream in = new FileInputStream(new File(base, file.getKey()))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Reads the chunk at the index (chunkSize bytes each) of a file; empty past its end.
     */
    public static byte[] readChunk(final String path, final int chunkIndex, final int chunkSize)
            throws download_error.CantReadException {
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(path, "r")) {
            final long offset = (long) chunkIndex * chunkSize;
            final int length = (int) Math.max(0, Math.min(chunkSize, in.length() - offset));
            final byte[] chunk = new byte[length];
            in.seek(offset);
            in.readFully(chunk);
            return chunk;
        } catch (final IOException e) {
            throw new download_error.CantReadException();
        }
    }
}
