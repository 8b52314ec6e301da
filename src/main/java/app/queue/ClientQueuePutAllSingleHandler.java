/*
 * Rebuilds replicated client queue groups from a request whose items are RetainedGroups. Each item
 * is converted into a Group, and its name, sealed flag, entries, type and finished flag are passed
 * to the queue store's createGroup. Every call is started inside the loop without waiting, then
 * one reply is set up through the inherited sendResponse.
 */
package app.queue;

import annotations.NotNull;

import app.binding2.SharedExecutor;
import app.clientqueue.Group;
import app.clientqueue.QueueStore;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.subscription.model.RetainedGroup;

import messaging.RequestResponse;

import futures.FutureUtils;


import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import queue.replicate.QueueReplicateAllRequest421;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientQueuePutAllSingleHandler extends ResponseFutureHandler implements RequestHandler<QueueReplicateAllRequest421>
{
	private static final Logger logger = LoggerFactory.getLogger(ClientQueuePutAllSingleHandler.class);

	@NotNull
	private final QueueStore queueStore;
	/**
	 * Injected under the SharedExecutor qualifier, and used in this class only as the executor
	 * passed to sendResponse.
	 */
	@NotNull
	private final ListeningExecutorService executor;

	@Inject
	ClientQueuePutAllSingleHandler(@NotNull QueueStore queueStore, @SharedExecutor @NotNull ListeningExecutorService executor)
	{
		this.queueStore = queueStore;
		this.executor = executor;
	}

	@Override
	public void handle(@NotNull QueueReplicateAllRequest421 request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(response, "Response must not be null");
		// Any null argument makes checkNotNull throw NullPointerException with its message, so
		// nothing is logged or stored.
		Preconditions.checkNotNull(sender, "Sender must not be null");

		logger.trace("Received client queue put all request from node {}.", sender);

		ImmutableList.Builder futures = ImmutableList.builder();
		for (RetainedGroup group : request.getItems())
		{
			// The Group made from each RetainedGroup provides the five createGroup arguments
			// through its getters. One future is collected per item in request order, and an empty
			// request yields an empty list for sendResponse.
			app.clientqueue.Group queue = new Group(group);
			futures.add(queueStore.createGroup(queue.getName(), queue.isSealed(), queue.getEntries(), queue.getType(), queue.isFinished()));
		}

		// The reply names the sender node. It waits on the combined future of every store call
		// and is completed on the shared executor.
		sendResponse(FutureUtils.allAsList(futures.build()), response, sender, executor);
	}
}
