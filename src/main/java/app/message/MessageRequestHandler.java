package app.message;

import annotations.NotNull;

import app.dispatch.RequestHandler;
import app.message.request.MessageRequest;

import extension.services.ExtensionMessaging;

import javax.inject.Inject;

import messaging.RequestResponse;

/**
 * The receiving side of an extension message: the callback registered under its identifier runs
 * and answers through the response.
 */
public class MessageRequestHandler implements RequestHandler<MessageRequest> {

    private final @NotNull ExtensionMessaging messaging;

    @Inject
    public MessageRequestHandler(final @NotNull ExtensionMessaging messaging) {
        this.messaging = messaging;
    }

    @Override
    public void handle(final @NotNull MessageRequest request, final @NotNull RequestResponse response, final @NotNull String sender) {
        messaging.onMessageReceived(request.getIdentifier(), request.getMessage(), request.getOptions(), response);
    }
}
