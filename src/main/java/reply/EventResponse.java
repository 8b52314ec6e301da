package reply;

import messaging.RequestResponse;

import org.jgroups.blocks.Response;

/**
 * The response to a sender that reads a queue's PUBRELs as events (see
 * app.dispatch2.InflightMessagesHandler).
 */
public class EventResponse extends RequestResponse {

    public EventResponse(final Response response) {
        super(response);
    }
}
