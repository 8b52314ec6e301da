package rpc;

import app.response.AsyncRequest;

/**
 * Makes a new listener for each request sent, e.g. one per node of a broadcast.
 *
 * @param <S> the answer type
 * @param <Q> the request type
 */
@FunctionalInterface
public interface RequestProvider<S, Q> {

    AsyncRequest<S, Q> get();
}
