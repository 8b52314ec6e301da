/*
 * Input for TopicTreeGetSubscriberFilterTask, which passes its segment key and SubscriberFilter to
 * TopicTreeService.getSubscriberFilters; that task does not read the subscriber field.
 */
package app.topictree;

import annotations.NotNull;
import tree.SubscriberFilter;
import request.FlowDescriptor;

public class TopicTreeGetSubscriberFilterRequest implements FlowDescriptor {

	@NotNull
	private final String segmentKey;

	@NotNull
	private final String subscriber;

	@NotNull
	private final SubscriberFilter filter;

	public TopicTreeGetSubscriberFilterRequest(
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
	 * Returns the subscriber rather than the segment key, unlike the add requests here, so one
	 * subscriber's requests share a key across segments.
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
		return "TopicTreeGetSubscriberFilterRequest";
	}

}
