package notifications;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells of a publish that could not be queued for its client.
 */
@LazySingleton
public class FailureNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(FailureNotifier.class);

    public void publishFailed(final String clientId, final String topic, final int qos) {
        LOG.warn("Publish on topic '{}' with QoS {} could not be queued for client '{}'.", topic, qos, clientId);
    }
}
