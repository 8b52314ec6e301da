package app.clientqueue;

import com.google.common.collect.ImmutableList;

/**
 * The entries of a client queue as one message: an immutable list, order and duplicates kept.
 */
public class EntryList {

	private final ImmutableList<GroupEntry> entries;

	public EntryList(final ImmutableList<GroupEntry> entries) {
		this.entries = entries;
	}

	public ImmutableList<GroupEntry> getEntries() {
		return entries;
	}
}
