package dashboard;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * Gathers the dashboard figures of all nodes; running it collects and merges them.
 */
public interface Collector extends Runnable {

    @NotNull ListenableFuture<List<Void>> collect();
}
