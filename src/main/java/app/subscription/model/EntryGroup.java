/*
 * Holds a named group of SubscriptionEntry items with a shared flag, a VectorClock policy and a
 * processed flag. It is built either from explicit values or by copying an app.clientqueue Group,
 * turning each entry's backend and tag into a SubscriptionEntry. Every field but processed is
 * final.
 */
package app.subscription.model;

import app.clientqueue.Group;
import com.google.common.collect.ImmutableList;

public class EntryGroup {

    @annotations.NotNull
    private final String groupId;
    private final boolean shared;
    @annotations.NotNull
    private final clock.VectorClock policy;
    @annotations.NotNull
    private final ImmutableList<SubscriptionEntry> entries;
    /**
     * Starts false in both constructors and is the only field that setProcessed can change.
     */
    private boolean processed;

    public EntryGroup(@annotations.NotNull final String groupId,
                      final boolean shared,
                      @annotations.NotNull final clock.VectorClock policy,
                      @annotations.NotNull final ImmutableList<SubscriptionEntry> entries) {
        this.processed = false;
        this.groupId = groupId;
        this.shared = shared;
        this.policy = policy;
        this.entries = entries;
    }

    public EntryGroup(@annotations.NotNull final Group group) {
        this.processed = false;
        this.groupId = group.getName();
        // The shared flag is taken from the group's isSealed value, and the policy from its
        // getType on the next line.
        this.shared = group.isSealed();
        this.policy = group.getType();
        // Copies into an immutable list in stream order, so later changes to the group's entry
        // collection do not reach this list; tags are kept, unlike in SubscriptionGroup.
        this.entries = group.getEntries()
                .stream()
                .map(g -> new SubscriptionEntry(g.getBackend(), g.getTag()))
                .collect(ImmutableList.toImmutableList());
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    @annotations.NotNull
    public String getGroupId() {
        return groupId;
    }

    public boolean isShared() {
        return shared;
    }

    @annotations.NotNull
    public clock.VectorClock getPolicy() {
        return policy;
    }

    @annotations.NotNull
    public ImmutableList<SubscriptionEntry> getEntries() {
        return entries;
    }
}
