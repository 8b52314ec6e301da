/*
 * Takes topic segments another node sends and adds each to the local topic tree under that
 * segment's own key, then answers with plain success.
 */
package topictree;

import app.dispatch.RequestHandler;
import app.topictree.RestoreTopicTreeRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;
import tree.TopicSegment;

/**
 * Restores topic segments sent by another node into the local topic tree.
 */
@LazySingleton
public class RestoreTopicTreeHandler implements RequestHandler<RestoreTopicTreeRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    RestoreTopicTreeHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final RestoreTopicTreeRequest request, final RequestResponse response, final String sender) {
        // Segments are added one by one in request order; if addSegmentEntry throws, the earlier
        // segments stay added and no success is sent.
        for (final TopicSegment segment : request.getSegments()) {
            topicTreeService.addSegmentEntry(segment, segment.getSegmentKey());
        }
        response.sendSuccess();
    }
}
