/*
 * Handles a request to replicate topic tree segments into the local tree. Each segment in the
 * request is passed, together with its own segment key, to TopicTree.replicateSegment. Any failure
 * is logged and answered with FAILED instead of being thrown.
 */
package topictree;

import annotations.NotNull;
import app.dispatch.RequestHandler;
import messaging.MessageStatus;
import messaging.RequestResponse;
import tree.TopicSegment;
import app.topics.TopicTree;
import app.topictree.TopicTreeReplicateSegmentRequest;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ReplicateSegmentsHandler implements RequestHandler<TopicTreeReplicateSegmentRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicateSegmentsHandler.class);

    final TopicTree topicTree;

    @Inject
    ReplicateSegmentsHandler(final TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeReplicateSegmentRequest request, @NotNull final RequestResponse responseChannel,
                       @NotNull final String clusterNodeId) {

        // Null arguments throw NullPointerException before the try block, so they are not turned
        // into a FAILED status.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseChannel, "Response must not be null");
        Preconditions.checkNotNull(clusterNodeId, "Sender must not be null");
        LOG.trace("Received topic tree REPLICATE SEGMENTS request.");

        // The handler catches Throwable, so errors as well as exceptions end in a FAILED reply.
        try {
            final ImmutableSet<TopicSegment> segments = request.getSegments();

            // Segments are applied one at a time. If one fails, those applied before it stay in
            // the tree and the reply is FAILED.
            for (final TopicSegment segment : segments) {
                topicTree.replicateSegment(segment, segment.getSegmentKey());
            }
            // Success is sent only after every segment has been applied. An empty set goes
            // straight to success.
            responseChannel.sendSuccess();
        } catch (final Throwable e) {
            LOG.error("Exceptions while handling topic tree replicate segment request.",
                    e);
            responseChannel.sendStatus(MessageStatus.FAILED);
        }
    }
}
