/*
 * Holds one named group of client-queue entries: a name, a sealed flag, a VectorClock kept in the
 * field called type, an immutable list of GroupEntry, and a finished flag. Three constructors copy
 * a SubscriptionGroup, an EntryGroup or a RetainedGroup into this shape. Each maps the group id to
 * name, isShared to sealed and the policy to type, and turns every member or entry into a
 * GroupEntry whose cached flag is false.
 */
package app.clientqueue;

import annotations.NotNull;

import clock.VectorClock;

import com.google.common.collect.ImmutableList;

import app.subscription.model.EntryGroup;
import app.subscription.model.RetainedGroup;
import app.subscription.model.SubscriptionGroup;

public class Group {

	@NotNull
	private final String name;
	private final boolean sealed;
	@NotNull
	private final VectorClock type;
	@NotNull
	private final ImmutableList<GroupEntry> entries;

	/**
	 * This is the only field that can change after construction; it starts false, and setFinished
	 * can set it back to false.
	 */
	private boolean finished = false;

	public Group(@NotNull final String name, final boolean sealed, @NotNull final VectorClock type, @NotNull final ImmutableList<GroupEntry> entries) {
		this.name = name;
		this.sealed = sealed;
		this.type = type;
		this.entries = entries;
	}

	public Group(@NotNull final SubscriptionGroup group) {
		this.name = group.getGroupId();
		this.sealed = group.isShared();
		this.type = group.getPolicy();
		// Subscription members carry no tag, so each entry built from them gets a null tag.
		this.entries = group.getMembers().stream().map(m -> new GroupEntry(m, null, false)).collect(ImmutableList.toImmutableList());
	}

	public Group(@NotNull final EntryGroup group) {
		this.name = group.getGroupId();
		this.sealed = group.isShared();
		this.type = group.getPolicy();
		this.entries = group.getEntries().stream().map(e -> new GroupEntry(e.getBackend(), e.getTag(), false)).collect(ImmutableList.toImmutableList());
	}

	public Group(@NotNull final RetainedGroup group) {
		this.name = group.getGroupId();
		this.sealed = group.isShared();
		this.type = group.getPolicy();
		this.entries = group.getRetainedEntries().stream().map(e -> new GroupEntry(e.getBackend(), e.getTag(), false)).collect(ImmutableList.toImmutableList());
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(final boolean finished) {
		this.finished = finished;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public boolean isSealed() {
		return sealed;
	}

	@NotNull
	public VectorClock getType() {
		return type;
	}

	@NotNull
	public ImmutableList<GroupEntry> getEntries() {
		return entries;
	}
}
