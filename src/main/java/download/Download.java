package download;

import annotations.NotNull;

/**
 * One file download from a node of the cluster: its id, the file and node it reads, how far it got
 * and whether it was cancelled.
 */
public interface Download {

    void cancel();

    boolean isCancelled();

    @NotNull String getId();

    @NotNull String getFileName();

    long getOffset();

    void setOffset(long offset);

    @NotNull String getNodeId();
}
