/*
 * Declares an asynchronous store of queued publish messages addressed by queue name and a shared
 * flag, in which nearly every operation returns a Guava ListenableFuture that completes when the
 * work is done. Inserts come in single, batch, flagged and mode-aware forms, and the mode-aware
 * ones also carry a revision, a Mode and a VectorClock. Reads fetch messages by id or offset,
 * in-flight backends, keys, counts and status. listEntriesNow and collectAddresses are the only
 * two methods that return their result directly rather than through a future.
 */
package app.clientqueue;

import annotations.NotNull;
import annotations.Nullable;

import backend.Backend;

import app.clientqueue.ClientQueueService.QueueKey;

import clock.VectorClock;

import app.kind.ResultBuffer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.ListenableFuture;

import queue.FlagHolder;

import java.util.List;
import java.util.Set;

import publish.PublishMessage;

import config.QueueConfig.Mode;

import common.AttributeScope;

public interface AsyncEntryStore {

	@NotNull
	ListenableFuture<Void> scheduleInsert(@NotNull String queue, boolean shared, @NotNull PublishMessage update);

	/**
	 * Adds a duplicate filter and a clean-session flag to the plain insert arguments, and
	 * completes with Void.
	 */
	@NotNull
	ListenableFuture<Void> scheduleInsertFlagged(@NotNull String queue, boolean shared, @NotNull PublishMessage update, boolean filterDuplicates, boolean cleanSession);

	/**
	 * The whole list is submitted under one future, so a caller learns of completion or failure
	 * for the batch as a whole, not per message.
	 */
	@NotNull
	ListenableFuture<Void> scheduleInsertAll(@NotNull String queue, boolean shared, @NotNull List<PublishMessage> updates, boolean filterDuplicates);

	/**
	 * The revision, Mode and VectorClock travel with each message; because the future completes
	 * with Void, only success or failure is reported back.
	 */
	@NotNull
	ListenableFuture<Void> scheduleInsertWithMode(@NotNull String queue, boolean shared,
												  @NotNull PublishMessage update, long revision, @NotNull Mode mode, @NotNull VectorClock vectorClock,
												  boolean filterDuplicates);

	@NotNull
	ListenableFuture<Void> scheduleInsertAllWithMode(@NotNull String queue, boolean shared,
													 @NotNull List<PublishMessage> updates, long revision, @NotNull Mode mode, @NotNull VectorClock vectorClock,
													 boolean filterDuplicates);

	@NotNull
	ListenableFuture<ImmutableList<PublishMessage>> scheduleFetchEntriesByIds(@NotNull String queue, boolean shared, @NotNull ImmutableIntArray entityIds, long revision, @Nullable String executor);

	/**
	 * The entries of a queue that are in flight under one of the given packet ids (no ids: all of them).
	 */
	@NotNull
	ListenableFuture<ImmutableList<Backend>> fetchInflight(@NotNull String queue, boolean shared, @NotNull ImmutableIntArray packetIds);

	@NotNull
	ListenableFuture<ImmutableList<Backend>> scheduleFetchKeys(@NotNull String queue, long revision, int limit);

	@NotNull
	ListenableFuture<FlagHolder> scheduleFetchStatus(@NotNull String queue, int limit);

	@NotNull
	ListenableFuture<Void> scheduleRemove(@NotNull String queue, int limit);

	/**
	 * status, seq and timestamp are boxed, so each of them can be passed as null independently of
	 * the other two.
	 */
	@NotNull
	ListenableFuture<Void> scheduleUpdate(@NotNull String queue, int limit, @Nullable Boolean status, @Nullable Long seq, @Nullable Long timestamp);

	@NotNull
	ListenableFuture<Void> scheduleClear(@NotNull String queue, boolean shared);

	/**
	 * Takes no arguments, so it is not scoped to a single queue.
	 */
	@NotNull
	ListenableFuture<Void> flushAsync();

	@NotNull
	List<GroupEntry> listEntriesNow(@NotNull String queue, boolean shared);

	@NotNull
	Set<QueueKey> collectAddresses(@NotNull AttributeScope scope, boolean ordered);

	/**
	 * The caller passes in a ResultBuffer and gets back a future of the same ResultBuffer type
	 * over ImmutableSet of Group.
	 */
	@NotNull
	ListenableFuture<ResultBuffer<ImmutableSet<Group>>> scheduleCursorRead(@NotNull AttributeScope scope, @NotNull ResultBuffer<ImmutableSet<Group>> buffer);

	@NotNull
	ListenableFuture<Void> scheduleRelease(@NotNull AttributeScope scope);

	/**
	 * Covers several queue names with one shared limit and takes no shared flag, unlike the
	 * single-queue methods.
	 */
	@NotNull
	ListenableFuture<Void> scheduleBatchDelete(@NotNull ImmutableList<String> queues, int limit);

	@NotNull
	ListenableFuture<Integer> scheduleCount(@NotNull String queue, boolean shared);

	@NotNull
	ListenableFuture<Integer> scheduleCountPending(@NotNull String queue, boolean shared);

	@NotNull
	ListenableFuture<ImmutableList<PublishMessage>> scheduleFetchOffsets(@NotNull String queue, int limit, long revision, @Nullable String executor);

	@NotNull
	ListenableFuture<Void> scheduleSetOwner(@NotNull String queue, @NotNull String shard);

	@NotNull
	ListenableFuture<Void> scheduleClearOwner(@NotNull String queue, @NotNull String shard);

	@NotNull
	ListenableFuture<Void> scheduleCompact(@NotNull String queue, boolean shared);
}
