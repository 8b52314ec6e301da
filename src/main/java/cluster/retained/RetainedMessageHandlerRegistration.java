package cluster.retained;

import app.dispatch.HandlerMap;
import app.snapshot.RetainedMessageAddRequest;
import app.snapshot.RetainedMessageGetRequest;
import app.snapshot.RetainedMessagePutAllRequest;
import app.snapshot.RetainedMessageReplicateAddRequest;

import javax.inject.Inject;

/**
 * Hands the retained message requests that other nodes send to this node's handlers, through the
 * router of incoming cluster requests.
 */
public class RetainedMessageHandlerRegistration {

    @Inject
    RetainedMessageHandlerRegistration(final HandlerMap handlers,
                                       final RetainedMessageAddHandler add,
                                       final RetainedMessageReplicateAddHandler replicateAdd,
                                       final RetainedMessageGetHandler get,
                                       final RetainedMessagePutAllHandler putAll) {
        handlers.register(RetainedMessageAddRequest.class, add);
        handlers.register(RetainedMessageReplicateAddRequest.class, replicateAdd);
        handlers.register(RetainedMessageGetRequest.class, get);
        handlers.register(RetainedMessagePutAllRequest.class, putAll);
    }
}
