/*
 * Handles a flow request by storing the packet ids of the flow it carries under that flow's topic
 * through the asynchronous message flow service, and returns the service's future. Both
 * processDescriptor and processRequest cast their input to IncomingMessageFlowPutRequest and reach
 * deleteFlow. The base handler receives the replication factor, read from the cluster config once
 * at construction.
 */
package app.flow;

import annotations.NotNull;

import app.dispatch.AbstractFlowHandler;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import flowcontrol.AsyncMessageFlow;

import message.flow.IncomingMessageFlowPutRequest;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowDeleteHandler extends AbstractFlowHandler
{
	private final static Logger logger = LoggerFactory.getLogger(FlowDeleteHandler.class);

	@NotNull
	private AsyncMessageFlow flowService;

	@Inject
	protected FlowDeleteHandler(@Qualifier @NotNull ClientScope qualifiedScope, @DirectPool @NotNull ClientScope directScope,
			@NotNull NodeIdentity nodeIdentity, @NotNull ClusterConfigProvider clusterConfig, @NotNull AsyncMessageFlow flowService)
	{
		super(qualifiedScope, directScope, nodeIdentity, clusterConfig.getClusterConfig().getReplicationFactor(), logger);

		this.flowService = flowService;
	}

	@NotNull
	public ListenableFuture<Void> deleteFlow(@NotNull IncomingMessageFlowPutRequest request, @NotNull String sender)
	{
		// putPacketIdsAsync yields a future with no value, which matches the Void result type that
		// getResultType reports.
		return flowService.putPacketIdsAsync(request.getFlow().getTopic(), request.getFlow().getPacketIds());
	}

	@NotNull
	@Override
	protected Class<Void> getResultType()
	{
		return Void.class;
	}

	@Override
	@NotNull
	public ListenableFuture processDescriptor(@NotNull FlowDescriptor descriptor, @NotNull String sender)
	{
		// A descriptor of any other type fails here with ClassCastException before the flow
		// service is called.
		return deleteFlow((IncomingMessageFlowPutRequest)descriptor, sender);
	}

	@Override
	@NotNull
	public ListenableFuture processRequest(@NotNull Request request, @NotNull String sender)
	{
		return deleteFlow((IncomingMessageFlowPutRequest)request, sender);
	}
}
