/*
 * Handles a ConfigUpdateRequest by storing the new value in the shared ConfigReader, then
 * acknowledges.
 */
package app.config;

import app.dispatch.RequestHandler;
import app.settings.ConfigUpdateRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Changes one setting of this node.
 */
@LazySingleton
public class ConfigUpdateHandler implements RequestHandler<ConfigUpdateRequest> {

    private final ConfigReader configReader;

    @Inject
    ConfigUpdateHandler(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    @Override
    public void handle(final ConfigUpdateRequest request, final RequestResponse response, final String sender) {
        // set trims the value and also accepts keys unknown at start; a later reset removes such a
        // key again.
        configReader.set(request.getKey(), request.getValue());
        // Sent unconditionally, because set has no failure path of its own.
        response.sendSuccess();
    }
}
