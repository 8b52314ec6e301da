/*
 * Applies a batch of replicated message flows sent by another node. For each flow in the request,
 * it stores that flow's packet ids under its topic through the asynchronous flow service, then
 * replies once through the inherited sendResponse. Every add is started in the loop without
 * waiting on the one before it.
 */
package app.flow;

import annotations.NotNull;

import app.binding2.SharedExecutor;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;

import messaging.RequestResponse;

import futures.FutureUtils;

import flowcontrol.AsyncMessageFlow;
import flowcontrol.TopicSubscription;

import message.flow.IncomingMessageFlowReplicateAllRequest;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowPutAllHandler extends ResponseFutureHandler implements RequestHandler<IncomingMessageFlowReplicateAllRequest>
{
	private static final Logger logger = LoggerFactory.getLogger(FlowPutAllHandler.class);

	@NotNull
	private final AsyncMessageFlow flowService;
	/**
	 * Injected under the SharedExecutor qualifier, and used in this class only as the executor
	 * passed to sendResponse.
	 */
	@NotNull
	private final ListeningExecutorService executor;

	@Inject
	FlowPutAllHandler(@NotNull AsyncMessageFlow flowService, @SharedExecutor @NotNull ListeningExecutorService executor)
	{
		this.flowService = flowService;
		this.executor = executor;
	}

	@Override
	public void handle(@NotNull IncomingMessageFlowReplicateAllRequest request, @NotNull RequestResponse response, @NotNull String sender)
	{
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(response, "Response must not be null");
		// Sender is checked here as well, unlike in the backup handlers, and it appears in the
		// trace message below.
		Preconditions.checkNotNull(sender, "Sender must not be null");

		logger.trace("Received incoming message flow put all request from node {}.", sender);

		ImmutableList.Builder futures = ImmutableList.builder();
		// Each flow yields one future, added in request order. A request with no flows still
		// reaches sendResponse, with an empty list.
		for (TopicSubscription flow : request.getFlows())
		{
			futures.add(flowService.putPacketIdsAsync(flow.getTopic(), flow.getPacketIds()));
		}

		// The reply waits on the combined future of every add and is completed on the shared
		// executor.
		sendResponse(FutureUtils.allAsList(futures.build()), response, request.getRequestName(), executor);
	}
}
