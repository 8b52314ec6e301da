/*
 * Replicated single-subscription topic tree add with the same fields as TopicTreeAddRequest but a
 * different constructor order: topic, subscriber, then segment key. key() returns the segment key.
 */
package app.topictree;

import annotations.NotNull;
import annotations.Nullable;
import com.google.common.base.Preconditions;
import subscription.Subscription;
import request.FlowDescriptor;

public class TopicTreeReplicateAddRequest implements FlowDescriptor {

	@NotNull
	private final Subscription topic;

	@NotNull
	private final String subscriber;

	@NotNull
	private final String segmentKey;

	/**
	 * A plain byte stored unchanged; no range check applies beyond the byte's -128 to 127.
	 */
	private final byte priority;

	@Nullable
	private final String tag;

	public TopicTreeReplicateAddRequest(
		@NotNull Subscription topic,
		@NotNull String subscriber,
		@NotNull String segmentKey,
		byte priority,
		@Nullable String tag) {

		this.topic = topic;
		this.subscriber = subscriber;
		this.segmentKey = segmentKey;
		this.priority = priority;
		this.tag = tag;

		// These run after assignment but still before the constructor returns, so a null topic,
		// subscriber or segment key throws NullPointerException; tag may be null.
		Preconditions.checkNotNull(topic, "Topic must not be null");
		Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
		Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");

	}

	@Override
	public String name() {
		return "TopicTreeReplicateAddRequest";
	}

	@NotNull
	public Subscription getTopic() {
		return topic;
	}

	@NotNull
	public String getSubscriber() {
		return subscriber;
	}

	@NotNull
	public String getSegmentKey() {
		return segmentKey;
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
