package handlers;

import app.response.AsyncRequest;

/**
 * A request listener that keeps the default handling: the answer completes the future, every
 * failure fails it.
 */
public class ResponseHandler<S, Q> extends AsyncRequest<S, Q> {
}
