/*
 * Runs TopicTreeService.getSubscriberFilters for the request's segment key and filter and exposes
 * the outcome through the inherited responseFuture. Every lifecycle callback calls
 * fetchSubscriberFilter(), which does its work inside the inherited supply().
 */
package app.topictree;

import annotations.NotNull;
import app.binding.ResolvedSharedSubscription;
import app.response.AsyncRequest;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import topictree.TopicTreeService;

/**
 * Asynchronously fetches the subscriber filter result for a segment from the
 * topic tree service.
 */
public class TopicTreeGetSubscriberFilterTask extends AsyncRequest<TopicTreeGetSubscriberFilterResult, TopicTreeGetSubscriberFilterRequest> {

	@NotNull
	private final TopicTreeService service;

	public TopicTreeGetSubscriberFilterTask(@NotNull TopicTreeService service) {
		this.service = service;
	}

	@Override
	public void onStart() {
		fetchSubscriberFilter();
	}

	/**
	 * onSuccess and onFailure re-run the same fetch as onStart instead of completing anything
	 * themselves.
	 */
	@Override
	public void onSuccess() {
		fetchSubscriberFilter();
	}

	@Override
	public void onFailure() {
		fetchSubscriberFilter();
	}

	public void fetchSubscriberFilter() {
		supply(() -> {
			final ListenableFuture<ImmutableSet<String>> future =
				service.getSubscriberFilters(request.getSegmentKey(), request.getFilter());
			// directExecutor runs the mapping on whichever thread completes the service future; a
			// null set maps to a null result instead of an empty wrapper.
			responseFuture.setFuture(Futures.transform(future, result -> {

				if (result == null) {
					return null;
				}

				return new TopicTreeGetSubscriberFilterResult(result);

			}, MoreExecutors.directExecutor()));
		});
	}

}
