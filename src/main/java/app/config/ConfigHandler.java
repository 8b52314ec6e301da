/*
 * Handles a ConfigRequest by looking up the requested key in the shared ConfigReader and replying
 * with its string value.
 */
package app.config;

import app.dispatch.RequestHandler;
import app.settings.ConfigRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the value of one setting of this node.
 */
@LazySingleton
public class ConfigHandler implements RequestHandler<ConfigRequest> {

    private final ConfigReader configReader;

    @Inject
    ConfigHandler(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    @Override
    public void handle(final ConfigRequest request, final RequestResponse response, final String sender) {
        // The value is the current one, including runtime changes; for an unknown key getString
        // throws IllegalArgumentException, so no reply is sent.
        response.send(configReader.getString(request.getKey()));
    }
}
