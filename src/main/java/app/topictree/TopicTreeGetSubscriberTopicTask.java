/*
 * Queries TopicTreeService.getSubscriberTopics with the request's segment key and filter, then
 * completes the inherited responseFuture with a TopicTreeGetSubscriberTopicResult wrapping the
 * returned string set. Every lifecycle callback re-runs fetchSubscriberTopics(), which does its
 * work inside the inherited supply().
 */
package app.topictree;

import annotations.NotNull;
import app.response.AsyncRequest;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import subscription.Subscription;
import topictree.TopicTreeService;

public class TopicTreeGetSubscriberTopicTask extends AsyncRequest<TopicTreeGetSubscriberTopicResult, TopicTreeGetSubscriberTopicRequest> {

	@NotNull
	private final TopicTreeService service;

	public TopicTreeGetSubscriberTopicTask(@NotNull TopicTreeService service) {
		this.service = service;
	}

	@Override
	public void onStart() {
		fetchSubscriberTopics();
	}

	@Override
	public void onSuccess() {
		fetchSubscriberTopics();
	}

	@Override
	public void onFailure() {
		fetchSubscriberTopics();
	}

	public void fetchSubscriberTopics() {
		supply(() -> {
			final ListenableFuture<ImmutableSet<String>> future =
				service.getSubscriberTopics(request.getSegmentKey(), request.getFilter());
			// The mapping runs on the completing thread via directExecutor; a null set from the
			// service yields a null result rather than a wrapped empty set.
			responseFuture.setFuture(Futures.transform(future, result -> {

				if (result == null) {
					return null;
				}

				return new TopicTreeGetSubscriberTopicResult(result);

			}, MoreExecutors.directExecutor()));
		});
	}

}
