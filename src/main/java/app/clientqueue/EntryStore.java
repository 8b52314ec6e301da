/*
 * Declares the synchronous store of queued publish messages: every method returns its result
 * directly, with no futures, and most of them take an int limit alongside the queue name. Appends
 * come in single, batch and tagged forms that carry a revision, a Mode, a duplicate filter, a
 * clean-session flag and a maximum queue size. Reads list entries and pending entries or count
 * them. Removal works by packet id, by unique id, by a list of keys, or for all QoS 0 messages.
 * The interface also extends Cache2, so implementations provide those members as well.
 */
package app.clientqueue;

import annotations.NotNull;
import annotations.Nullable;

import backend.Backend;

import app.clientqueue.ClientQueueService.QueueKey;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;

import app.row.BatchedReadCursor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import publish.PublishMessage;

import config.QueueConfig.Mode;

import pubrel.PubrelPacket;

import common.AttributeScope;
import common.Cache2;

public interface EntryStore extends Cache2 {

	/**
	 * Returns a boolean, so the caller sees for each message whether the append took place;
	 * maxQueueSize is passed on every call.
	 */
	boolean tryAppend(@NotNull String queue, boolean shared, @NotNull PublishMessage update, long revision, @NotNull Mode mode,
					  boolean filterDuplicates, boolean cleanSession, int maxQueueSize);

	/**
	 * Batch form of tryAppend with the same flags; it returns a List of PublishMessage rather than
	 * a boolean.
	 */
	List<PublishMessage> appendAll(@NotNull String queue, boolean shared, @NotNull List<PublishMessage> updates, long revision, @NotNull Mode mode,
								   boolean filterDuplicates, boolean cleanSession, int maxQueueSize);

	/**
	 * Extends the tryAppend arguments with an ordered flag and an executor that may be null.
	 */
	boolean tryAppendTagged(@NotNull String queue, boolean shared, @NotNull PublishMessage update, long revision, @NotNull Mode mode,
							boolean filterDuplicates, boolean cleanSession, int maxQueueSize, boolean ordered, @Nullable String executor);

	/**
	 * This read is bounded by maxMessages rather than by a limit argument.
	 */
	@NotNull
	ImmutableList<PublishMessage> fetchEntriesByIds(@NotNull String queue, boolean shared, @NotNull ImmutableIntArray keys, long revision, @Nullable String executor, int maxMessages);

	@NotNull
	ImmutableList<Backend> listEntries(@NotNull String queue, boolean shared, int limit, long revision, int maxMessages);

	/**
	 * The shard may be null, and externalStore is a boxed Boolean, so it can be absent as well as
	 * true or false; the returned String may also be null.
	 */
	@Nullable
	String addPubrelForClient(@NotNull String queue, @NotNull PubrelPacket key, @Nullable String shard, int offset, @Nullable Boolean externalStore);

	@Nullable
	String removeByPacketId(@NotNull String queue, int offset, int limit);

	@Nullable
	String removeByUniqueId(@NotNull String queue, int offset, @Nullable String executor, int limit);

	@NotNull
	ImmutableList<GroupEntry> listAllEntries(@NotNull String queue, boolean shared, int limit);

	@NotNull
	ImmutableList<GroupEntry> listPending(@NotNull String queue, boolean shared, int limit);

	int countEntries(@NotNull String queue, boolean shared, int limit);

	int countPending(@NotNull String queue, boolean shared, int limit);

	int countFailed(@NotNull String queue, boolean shared, int limit);

	void purgeEntries(@NotNull String queue, boolean shared, int limit);

	void removeKeys(@NotNull String queue, boolean shared, @NotNull ImmutableList<String> keys, int limit);

	void removeAllQos0(@NotNull String queue, boolean shared, int limit);

	void writeOffsets(@NotNull String queue, boolean shared, @NotNull ImmutableIntArray offsets, @Nullable String shard, int limit);

	void writeOffsetsWithKeys(@NotNull String queue, boolean shared, @NotNull ImmutableIntArray offsets, @NotNull ImmutableList<String> keys, @Nullable String shard, int limit);

	/**
	 * Reads through the supplied BatchedReadCursor and groups the resulting GroupEntry lists by
	 * QueueKey.
	 */
	@NotNull
	Map<QueueKey, ImmutableList<GroupEntry>> groupByAddress(@NotNull AttributeScope scope, int limit, @NotNull BatchedReadCursor cursor);

	/**
	 * Takes an ImmutableList of GroupEntry, the same element type that listAllEntries and
	 * listPending return, so listed entries can be written back.
	 */
	void storeEntries(@NotNull String queue, boolean shared, @NotNull ImmutableList<GroupEntry> entries, int limit);

	@NotNull
	Set<QueueKey> collectAddressesInBucket(@NotNull AttributeScope scope, int limit);

	/**
	 * Takes a set of QueueKey values, such as those returned by collectAddressesInBucket, and
	 * yields a LocalEntryStore.ForgetResult.
	 */
	@NotNull
	LocalEntryStore.ForgetResult openCursor(@NotNull ImmutableSet<QueueKey> keys, int limit);

	void removeSharedEntry(@NotNull String queue, @NotNull String shard, int limit);

	void removeSharedMarker(@NotNull String queue, @NotNull String shard, int limit);

	void touch(@NotNull String queue, int limit);

	/**
	 * Has the same signature as AsyncEntryStore.collectAddresses and takes no limit.
	 */
	@NotNull
	Set<QueueKey> collectAddresses(@NotNull AttributeScope scope, boolean ordered);
}
