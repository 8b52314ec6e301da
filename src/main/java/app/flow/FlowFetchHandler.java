/*
 * Answers a flow fetch request by taking the packet ids for the request's topic from the
 * asynchronous message flow service and returning them as a future PacketIdSet. Requests reach
 * fetch through either processDescriptor or processRequest, and each casts its input to
 * FlowFetchRequest. The replication factor passed to the base handler is read from the cluster
 * config once, when the handler is built.
 */
package app.flow;

import annotations.NotNull;

import app.dispatch.AbstractFlowHandler;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import flowcontrol.AsyncMessageFlow;
import flowcontrol.PacketIdSet;

import message.flow.FlowFetchRequest;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowFetchHandler extends AbstractFlowHandler
{
	private final static Logger logger = LoggerFactory.getLogger(FlowFetchHandler.class);

	@NotNull
	private final AsyncMessageFlow flowService;

	@Inject
	protected FlowFetchHandler(@Qualifier @NotNull ClientScope qualifiedScope, @DirectPool @NotNull ClientScope directScope,
			@NotNull NodeIdentity nodeIdentity, @NotNull ClusterConfigProvider clusterConfig, @NotNull AsyncMessageFlow flowService)
	{
		super(qualifiedScope, directScope, nodeIdentity, clusterConfig.getClusterConfig().getReplicationFactor(), logger);

		this.flowService = flowService;
	}

	@NotNull
	public ListenableFuture<PacketIdSet> fetch(@NotNull FlowFetchRequest request, @NotNull String sender)
	{
		// transform wraps each snapshot in a new PacketIdSet. With directExecutor the wrapping
		// runs on the thread that completes the take. A failed take fails the returned future
		// without calling the lambda.
		return Futures.transform(flowService.takePacketIdsAsync(request.getTopic()), snapshot -> new PacketIdSet(snapshot), MoreExecutors.directExecutor());
	}

	@NotNull
	@Override
	protected Class<PacketIdSet> getResultType()
	{
		// This class must agree with the value type of the future returned by fetch.
		return PacketIdSet.class;
	}

	@Override
	@NotNull
	public ListenableFuture processDescriptor(@NotNull FlowDescriptor descriptor, @NotNull String sender)
	{
		return fetch((FlowFetchRequest)descriptor, sender);
	}

	@Override
	@NotNull
	public ListenableFuture processRequest(@NotNull Request request, @NotNull String sender)
	{
		return fetch((FlowFetchRequest)request, sender);
	}
}
