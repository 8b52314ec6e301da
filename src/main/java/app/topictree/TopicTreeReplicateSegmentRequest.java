/*
 * Request carrying an ImmutableSet of TopicSegments; a null set is rejected with
 * NullPointerException before it is stored, while an empty set is accepted.
 */
package app.topictree;

import annotations.NotNull;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import tree.TopicSegment;
import request.Request;

public class TopicTreeReplicateSegmentRequest implements Request {

	/**
	 * An ImmutableSet, so getSegments() cannot be used to change the set.
	 */
	private final ImmutableSet<TopicSegment> segments;

	public TopicTreeReplicateSegmentRequest(@NotNull ImmutableSet<TopicSegment> segments) {

		Preconditions.checkNotNull(segments, "Segments must not be null");

		this.segments = segments;

	}

	@Override
	public String name() {
		return "TopicTreeReplicateSegmentRequest";
	}

	public ImmutableSet<TopicSegment> getSegments() {
		return segments;
	}

}
