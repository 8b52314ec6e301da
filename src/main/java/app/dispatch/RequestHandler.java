package app.dispatch;

import messaging.RequestResponse;

/**
 * Handles one type of incoming cluster request and answers it through the given response.
 *
 * @param <T> the request type
 */
public interface RequestHandler<T> {

    void handle(T request, RequestResponse response, String sender);
}
