/*
 * Holds a named group of RetainedEntry items with a shared flag, a VectorClock policy and a
 * processed flag. It is built from explicit values or from an app.clientqueue Group, where each
 * entry goes through the RetainedEntry GroupEntry constructor. Every field but processed is final.
 */
package app.subscription.model;

import app.clientqueue.Group;
import com.google.common.collect.ImmutableList;

public class RetainedGroup {

    @annotations.NotNull
    private final String groupId;
    private final boolean shared;
    @annotations.NotNull
    private final clock.VectorClock policy;
    @annotations.NotNull
    private final ImmutableList<RetainedEntry> retainedEntries;
    /**
     * Starts false in both constructors and is the only field that setProcessed can change.
     */
    private boolean processed;

    public RetainedGroup(@annotations.NotNull final String groupId,
                         final boolean shared,
                         @annotations.NotNull final clock.VectorClock policy,
                         @annotations.NotNull final ImmutableList<RetainedEntry> retainedEntries) {
        this.processed = false;
        this.groupId = groupId;
        this.shared = shared;
        this.policy = policy;
        this.retainedEntries = retainedEntries;
    }

    public RetainedGroup(@annotations.NotNull final Group group) {
        this.processed = false;
        this.groupId = group.getName();
        // The shared flag is taken from the group's isSealed value, and the policy from its
        // getType on the next line.
        this.shared = group.isSealed();
        this.policy = group.getType();
        // Each entry passes through the RetainedEntry GroupEntry constructor, so PubrelPacket
        // backends arrive wrapped in event.Event2 and cached flags become retained flags; the
        // immutable copy is not affected by later changes to the group.
        this.retainedEntries = group.getEntries().stream()
                .map(e -> new RetainedEntry(e))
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
    public ImmutableList<RetainedEntry> getRetainedEntries() {
        return retainedEntries;
    }
}
