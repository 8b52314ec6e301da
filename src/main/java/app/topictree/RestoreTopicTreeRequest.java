/*
 * Request holding an ImmutableSet of TopicSegments; the set is stored as given without a null
 * check, and name() returns a fixed label.
 */
package app.topictree;

import com.google.common.collect.ImmutableSet;
import tree.TopicSegment;
import request.Request;

public class RestoreTopicTreeRequest implements Request {

	private final ImmutableSet<TopicSegment> segments;

	public RestoreTopicTreeRequest(ImmutableSet<TopicSegment> segments) {
		this.segments = segments;
	}

	public ImmutableSet<TopicSegment> getSegments() {
		return segments;
	}

	@Override
	public String name() {
		return "RestoreTopicTreeRequest";
	}

}
