/*
 * register fills a concurrent map keyed by request class. dispatch looks the handler up by the
 * request's runtime class and runs it on the executor. It turns both a missing handler and any
 * Throwable from the handler into a FAILED status, so the returned future completes normally in
 * every case. shutdown holds nothing and returns a completed future.
 */
package app.dispatch;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import messaging.MessageStatus;
import messaging.RequestResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For tests that wire a channel by hand: hands each incoming request to the handler registered for
 * its exact class, on the given executor. A request with no handler, or whose handler throws, is
 * answered FAILED.
 */
public class HandlerMap implements MessageHandler {

    private static final Logger log = LoggerFactory.getLogger(HandlerMap.class);

    /**
     * Concurrent, so register can run while a dispatch on another thread reads the map.
     */
    private final Map<Class<?>, RequestHandler<?>> handlers = new ConcurrentHashMap<>();
    private final ListeningExecutorService executor;

    public HandlerMap(final ListeningExecutorService executor) {
        this.executor = executor;
    }

    public <T extends Request> void register(final Class<T> type, final RequestHandler<? super T> handler) {
        handlers.put(type, handler);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ListenableFuture<Void> dispatch(final Request request, final RequestResponse response, final String sender) {
        // Exact-class lookup: a subclass of a registered type finds no handler.
        final RequestHandler handler = handlers.get(request.getClass());
        if (handler == null) {
            log.warn("There is no handler for a request of type {}", request.getClass());
            response.sendStatus(MessageStatus.FAILED);
            return Futures.immediateFuture(null);
        }
        // transform maps the submit future to Void; since the lambda catches everything, this
        // future does not fail because of the handler.
        return Futures.transform(executor.submit(() -> {
            try {
                handler.handle(request, response, sender);
            } catch (final Throwable t) {
                log.error("Exception during {} handling", request.getRequestName(), t);
                response.sendStatus(MessageStatus.FAILED);
            }
        }), ignored -> null, executor);
    }

    @Override
    public ListenableFuture<Void> shutdown() {
        return Futures.immediateFuture(null);
    }
}
