/*
 * Input for TopicTreeGetSubscriberTopicTask, which passes its segment key and SubscriberFilter to
 * TopicTreeService.getSubscriberTopics; that task does not read the subscriber field.
 */
package app.topictree;

import annotations.NotNull;
import tree.SubscriberFilter;
import request.FlowDescriptor;

public class TopicTreeGetSubscriberTopicRequest implements FlowDescriptor {

	@NotNull
	private final String segmentKey;

	@NotNull
	private final String subscriber;

	@NotNull
	private final SubscriberFilter filter;

	public TopicTreeGetSubscriberTopicRequest(
		@NotNull String segmentKey,
		@NotNull String subscriber,
		@NotNull SubscriberFilter filter) {

		this.segmentKey = segmentKey;
		this.subscriber = subscriber;
		this.filter = filter;

	}

	@NotNull
	public String getSegmentKey() {
		return segmentKey;
	}

	@NotNull
	public String getSubscriber() {
		return subscriber;
	}

	/**
	 * Keyed by subscriber rather than segment key, so one subscriber's requests share a key across
	 * segments.
	 */
	@Override
	@NotNull
	public String key() {
		return subscriber;
	}

	@NotNull
	public SubscriberFilter getFilter() {
		return filter;
	}

	@Override
	@NotNull
	public String name() {
		return "TopicTreeGetSubscriberTopicRequest";
	}

}
