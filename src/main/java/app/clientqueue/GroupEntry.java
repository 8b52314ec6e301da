/*
 * Pairs a Backend with an optional tag and a cached flag; it is the element type of Group and of
 * the store listings, and its fields are fixed at construction.
 */
package app.clientqueue;

import annotations.NotNull;
import annotations.Nullable;

import backend.Backend;

import event.Event;

import pubrel.PubrelPacket;

public class GroupEntry {

	@NotNull
	private final Backend backend;
	@Nullable
	private final String tag;
	private final boolean cached;

	/**
	 * A null tag is allowed and is stored as is.
	 */
	public GroupEntry(@NotNull final Backend backend, @Nullable final String tag, final boolean cached) {
		// Event backends are stored wrapped in a PubrelPacket.
		if (backend instanceof Event) {
			this.backend = new PubrelPacket((Event) backend);
		} else {
			this.backend = backend;
		}
		this.tag = tag;
		this.cached = cached;
	}

	@NotNull
	public Backend getBackend() {
		return backend;
	}

	@Nullable
	public String getTag() {
		return tag;
	}

	public boolean isCached() {
		return cached;
	}
}
