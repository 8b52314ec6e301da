package converters;

import app.message.request.MessageRequest;
import app.response.AsyncRequest;

import messages.InternalMessageResponse;

/**
 * Turns the answer to an extension message into the future handed back to the extension: an
 * answer completes it, every other end of the request fails it.
 */
public class ResponseConverter extends AsyncRequest<InternalMessageResponse, MessageRequest> {
}
