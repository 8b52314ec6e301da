/*
 * Passes the restore result another node sent to the local import listener, then acknowledges the
 * request with an empty result.
 */
package app.backup;

import annotations.NotNull;

import app.dispatch.RequestHandler;
import app.export.ImportStatusMessage;

import backup.importer.ImportListener;

import messaging.RequestResponse;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Ends this node's part in a restore another node ran, with the result it sent.
 */
@Singleton
public class ImportStatusHandler implements RequestHandler<ImportStatusMessage> {

    private final @NotNull Provider<ImportListener> importListener;

    @Inject
    ImportStatusHandler(final @NotNull Provider<ImportListener> importListener) {
        this.importListener = importListener;
    }

    @Override
    public void handle(final @NotNull ImportStatusMessage request, final @NotNull RequestResponse response, final @NotNull String sender) {
        // finish runs before the reply, so an acknowledgement means this node has already ended
        // its part; if finish throws, no reply is sent.
        importListener.get().finish(request.getResult());
        response.sendResult(null);
    }
}
