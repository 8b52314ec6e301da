package app.chunks;

import com.google.common.collect.ImmutableMap;
import download_error.CantReadException;
import org.apache.commons.io.FileUtils;
import transfer_status.FileResponse;
import transfer_status.ResponseState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves the files below the data folder of this node chunk by chunk. File names are paths
 * relative to the data folder; a name that leads outside of it is refused.
 */
public class ChunkStore {

    private final File baseDir;
    private final String nodeId;
    private final int chunkSize;

    public ChunkStore(final File baseDir, final String nodeId, final int chunkSize) {
        this.baseDir = baseDir;
        this.nodeId = nodeId;
        this.chunkSize = chunkSize;
    }

    /**
     * Lists the files of the directory whose names start with the filter followed by a dot, with
     * the number of chunks of each. The response is named after this node.
     */
    public FileResponse listFiles(final String directory, final String filter, final AtomicBoolean canceled) {
        final File dir = resolve(directory);
        final File[] files = dir == null ? null : dir.listFiles((d, name) -> name.startsWith(filter + "."));
        if (files == null) {
            return new FileResponse(ImmutableMap.of(), nodeId, 0L, ResponseState.NOT_FOUND);
        }
        Arrays.sort(files);
        final ImmutableMap.Builder<String, Integer> sizes = ImmutableMap.builder();
        long total = 0;
        for (final File file : files) {
            if (canceled.get()) {
                break;
            }
            if (file.isFile()) {
                final long length = file.length();
                sizes.put(directory + "/" + file.getName(), (int) Math.max(1, (length + chunkSize - 1) / chunkSize));
                total += length;
            }
        }
        return new FileResponse(sizes.build(), nodeId, total, ResponseState.GOOD);
    }

    /**
     * @return the bytes of the chunk at the index; empty past the end of the file
     */
    public byte[] readChunk(final String fileName, final int chunkIndex) throws CantReadException {
        final File file = resolve(fileName);
        if (file == null || !file.isFile()) {
            throw new CantReadException();
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            final long offset = (long) chunkIndex * chunkSize;
            final int length = (int) Math.max(0, Math.min(chunkSize, in.length() - offset));
            final byte[] chunk = new byte[length];
            in.seek(offset);
            in.readFully(chunk);
            return chunk;
        } catch (final IOException e) {
            throw new CantReadException();
        }
    }

    /**
     * Deletes the file; a directory only when recursive is set.
     *
     * @return whether it was deleted
     */
    public boolean deleteChunk(final String fileName, final boolean recursive) {
        final File file = resolve(fileName);
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory() && recursive) {
            return FileUtils.deleteQuietly(file);
        }
        return file.delete();
    }

    private File resolve(final String fileName) {
        final Path base = baseDir.toPath().toAbsolutePath().normalize();
        final Path path = base.resolve(fileName).normalize();
        return path.startsWith(base) ? path.toFile() : null;
    }
}
