/*
 * Returns a client's state, but only from the node where that client has an active channel. Any
 * other node answers NOT_RESPONSIBLE. The query API is held as a Provider and obtained with get()
 * on each request rather than injected as one instance.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.client.ClientQueryApi;
import app.ext.ClientDetailGetRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;
import annotations.NotNull;
import registry.ChannelRegistry;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import io.netty.channel.Channel;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientDetailGetRequestHandler extends ResponseFutureHandler implements RequestHandler<ClientDetailGetRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientDetailGetRequestHandler.class);

    /**
     * get() is called per request, so the query API instance is looked up at request time, not at
     * construction.
     */
    private final Provider<ClientQueryApi> clientDetailProvider;
    private final ChannelRegistry channelRegistry;


    @Inject
    protected ClientDetailGetRequestHandler(final Provider<ClientQueryApi> clientDetailProvider, final ChannelRegistry channelRegistry) {

        this.clientDetailProvider = clientDetailProvider;
        this.channelRegistry = channelRegistry;
    }

    @Override
    public void handle(@NotNull final ClientDetailGetRequest request, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        log.trace("Received client detail get request for client {} from sender {}.", request.getClientId(), sender);

        final Channel channel = channelRegistry.getChannel(request.getClientId());
        // A missing channel and a registered but inactive channel are treated the same. For
        // example, a client whose socket just closed but is still in the registry gets
        // NOT_RESPONSIBLE here.
        if (channel == null || !channel.isActive()) {
            response.send(MessageStatus.NOT_RESPONSIBLE);
            return;
        }

        // The state is read and sent synchronously on the handling thread.
        response.send(clientDetailProvider.get().getClientState(request.getClientId()));
    }
}
