/*
 * Computes the used share of the disk holding the working folder as a whole percent, and gives the
 * path of that folder.
 */
package metrics;

import annotations.NotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * How full, in percent, the disk is that holds this node's working folder.
 */
public class DiskSpaceProvider {

    private final @NotNull File folder = new File(".").getAbsoluteFile();

    public @NotNull ListenableFuture<Long> fetchDiskUsage() {
        final long total = folder.getTotalSpace();
        // A total size of 0 or less gives a future holding null instead of dividing by zero.
        if (total <= 0) {
            return Futures.immediateFuture(null);
        }
        // Integer division truncates: a total of 1000 with 250 usable gives 750*100/1000 = 75.
        return Futures.immediateFuture((total - folder.getUsableSpace()) * 100 / total);
    }

    public @NotNull String getDiskPath() {
        // The absolute form of "." ends in ".", as in /opt/app/., so its parent /opt/app is the
        // working folder itself.
        return folder.getParentFile() == null ? folder.getPath() : folder.getParentFile().getPath();
    }
}
