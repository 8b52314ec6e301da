/*
 * Request naming a client and a ChunkCursor; key() returns the client id, so two instances for the
 * same client yield equal keys whatever cursor they carry.
 */
package app.model;

import annotations.NotNull;
import app.binding.ChunkCursor;
import request.FlowDescriptor;

public class AllSubscribersRequest implements FlowDescriptor {

	@NotNull
	private final String clientId;

	/**
	 * Stored as passed; the constructor itself checks neither argument for null.
	 */
	@NotNull
	private final ChunkCursor subscriber;

	public AllSubscribersRequest(@NotNull String clientId, @NotNull ChunkCursor subscriber) {
		this.clientId = clientId;
		this.subscriber = subscriber;
	}

	@NotNull
	public String getClientId() {
		return clientId;
	}

	@NotNull
	public ChunkCursor getSubscriber() {
		return subscriber;
	}

	@Override
	@NotNull
	public String name() {
		return "AllSubscribersRequest";
	}

	@Override
	@NotNull
	public String key() {
		return clientId;
	}

}
