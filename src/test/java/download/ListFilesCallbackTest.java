/*
 * Checks that ListFilesCallback fails the download's result future when a node's file answer
 * carries no state.
 */
package download;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import org.junit.jupiter.api.Test;

import transfer.DownloadContext;
import transfer_status.FileResponse;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The list of a download's files as the node's download service hands it on.
 */
class ListFilesCallbackTest {

    @Test
    void aFileAnswerWithoutStateFailsTheDownloadInsteadOfLeavingItOpen() {
        final SettableFuture<String> result = SettableFuture.create();
        new ListFilesCallback(new DownloadContext("download", "trace", "name"), result, "folder", 0L, null,
                MoreExecutors.newDirectExecutorService(), null)
                .onSuccess(List.of(new FileResponse(ImmutableMap.of(), "node", 0L, null)));
        // A failed future makes get throw ExecutionException at once; a future left pending would
        // throw TimeoutException instead and fail the test.
        assertThrows(ExecutionException.class, () -> result.get(1, TimeUnit.SECONDS));
    }
}
