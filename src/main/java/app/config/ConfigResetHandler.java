/*
 * Handles a ConfigResetRequest by restoring the key's start value in the shared ConfigReader, then
 * acknowledges.
 */
package app.config;

import app.dispatch.RequestHandler;
import app.settings.ConfigResetRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Gives one setting of this node back the value it had at start.
 */
@LazySingleton
public class ConfigResetHandler implements RequestHandler<ConfigResetRequest> {

    private final ConfigReader configReader;

    @Inject
    ConfigResetHandler(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    @Override
    public void handle(final ConfigResetRequest request, final RequestResponse response, final String sender) {
        // A key that had no value at start is removed, so later getString calls for it throw.
        configReader.reset(request.getKey());
        // Success is sent even for an unknown key, because reset has no failure path.
        response.sendSuccess();
    }
}
