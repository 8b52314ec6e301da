package requestlog;

import app.dispatch.RequestHandler;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import messaging.RequestResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.RequestLogRequest;

/**
 * Writes the line another node sends to this node's request log, with the sender's id.
 */
@LazySingleton
public class RequestLogHandler implements RequestHandler<RequestLogRequest> {

    private static final Logger log = LoggerFactory.getLogger(RequestLogHandler.class);

    @Override
    public void handle(final RequestLogRequest request, final RequestResponse response, final String sender) {
        log.info("{}: {}", sender, request.getMessage());
        response.sendSuccess();
    }
}
