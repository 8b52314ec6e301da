package mapping;

import cluster.dispatch.PublishDistributorImpl;

import delivery.ClientPublishResult;

import com.google.common.base.Function;

/**
 * Reads the answer to a publish to one client; an empty answer counts as FAILED.
 */
public class PublishCallbackMapper implements Function<ClientPublishResult, ClientPublishResult> {

    private final PublishDistributorImpl distributor;
    private final int priority;

    public PublishCallbackMapper(final PublishDistributorImpl distributor, final int priority) {
        this.distributor = distributor;
        this.priority = priority;
    }

    @Override
    public ClientPublishResult apply(final ClientPublishResult result) {
        return result == null ? ClientPublishResult.FAILED : result;
    }
}
