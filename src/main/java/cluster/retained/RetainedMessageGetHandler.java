/*
 * Answers a cluster request for retained messages by topic. A topic without + or # is a single
 * lookup: when this node is a replica owner of the key, the page store's get future is turned into
 * the response. A wildcard topic instead asks the page store for every matching page and waits for
 * all of those futures. It then unions their topic sets into one immutable set and replies OK with
 * it. If any page lookup fails, the handler replies FAILED and reports the error.
 */
package cluster.retained;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import annotations.Nullable;

import app.dispatch.AbstractRequestHandler;
import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageGetRequest;
import app.store.AsyncPageStore;

import messaging.MessageStatus;
import messaging.RequestResponse;

import futures.FutureUtils;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import retained.RetainedMessage;

import errors.ErrorReporter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import scope.ClientScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

@LazySingleton
public class RetainedMessageGetHandler extends AbstractRequestHandler implements RequestHandler<RetainedMessageGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(RetainedMessageGetHandler.class);

    private final AsyncPageStore pageStore;

    @Inject
    RetainedMessageGetHandler(final AsyncPageStore pageStore, @Qualifier final ClientScope clientScope,
                                            @DirectPool final ClientScope directClientScope, final NodeIdentity nodeIdentity,
                                            
                                            final ClusterConfigProvider clusterConfigProvider) {

        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount());

        this.pageStore = pageStore;

    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(@NotNull final RetainedMessageGetRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received retained message GET request for topic {}", message.getTopic());

        // A plain substring test: a + or # anywhere in the topic takes the wildcard path.
        if (!message.getTopic().contains("+") && !message.getTopic().contains("#")) {

            // Uses the replica-owner check, not the local-owner check used for adds. When it
            // fails, this method sends nothing.
            if (this.isReplicaOwner(message.getKey(), response, RetainedMessage.class)) {

                sendResponse(this.pageStore.getAsync(message.getTopic()), response, message.getType());
            }

        } else {

            // The wildcard path has no ownership check. Guava's allAsList fails as a whole if any
            // page future fails, so partial matches are never replied.
            FutureUtils.addCallback(Futures.allAsList(pageStore.listPagesAsync(message.getTopic())), new FutureCallback<List<Set<String>>>() {
                @Override
                public void onSuccess(@Nullable final List<Set<String>> result) {
                    // A null list is answered OK with an empty set rather than with an error.
                    if (result == null) {
                        response.reply(MessageStatus.OK, Collections.emptySet());
                    } else {
                        // The builder keeps each topic once. For example, pages {a/b} and {a/b,
                        // a/c} give {a/b, a/c}.
                        final ImmutableSet.Builder<String> resultBuilder = ImmutableSet.builder();
                        for (final Set<String> matchedTopics : result) {
                            resultBuilder.addAll(matchedTopics);
                        }
                        response.reply(MessageStatus.OK, resultBuilder.build());
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    // The FAILED status goes out before the error is reported, so the requester is
                    // answered even if reporting throws.
                    response.sendStatus(MessageStatus.FAILED);
                    ErrorReporter.report("Exception while processing retained message get request.", t);
                }
            });
        }
    }
}
