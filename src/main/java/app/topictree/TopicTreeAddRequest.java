/*
 * Single-subscription topic tree add carrying the segment key, Subscription, subscriber, a byte
 * priority and an optional tag; key() returns the segment key, so requests for the same segment
 * share a key.
 */
package app.topictree;

import annotations.NotNull;
import annotations.Nullable;
import com.google.common.base.Preconditions;
import subscription.Subscription;
import request.FlowDescriptor;

public class TopicTreeAddRequest implements FlowDescriptor {

	@NotNull
	private final String segmentKey;

	@NotNull
	private final Subscription topic;

	@NotNull
	private final String subscriber;

	/**
	 * Primitive byte, so it is never null and holds -128 to 127; the constructor applies no range
	 * check.
	 */
	private final byte priority;

	@Nullable
	private final String tag;

	public TopicTreeAddRequest(
		@NotNull String segmentKey,
		@NotNull Subscription topic,
		@NotNull String subscriber,
		byte priority,
		@Nullable String tag) {

		this.segmentKey = segmentKey;
		this.topic = topic;
		this.subscriber = subscriber;
		this.priority = priority;
		this.tag = tag;

		// These run after the fields are set, yet they still throw NullPointerException before the
		// constructor returns; tag is left unchecked because it may be null.
		Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
		Preconditions.checkNotNull(topic, "Topic must not be null");
		Preconditions.checkNotNull(subscriber, "Subscriber must not be null");

	}

	@Override
	public String name() {
		return "TopicTreeAddRequest";
	}

	@NotNull
	public String getSegmentKey() {
		return segmentKey;
	}

	@NotNull
	public Subscription getTopic() {
		return topic;
	}

	@NotNull
	public String getSubscriber() {
		return subscriber;
	}

	@Override
	public String key() {
		return segmentKey;
	}

	public byte getPriority() {
		return priority;
	}

	@Nullable
	public String getTag() {
		return tag;
	}

}
