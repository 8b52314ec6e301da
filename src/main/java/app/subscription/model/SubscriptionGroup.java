/*
 * Holds a named group's backends directly, with no tags, plus a shared flag, a VectorClock policy
 * and a processed flag. It is built from explicit values or from an app.clientqueue Group, keeping
 * only each entry's backend. Every field but processed is final.
 */
package app.subscription.model;

import app.clientqueue.Group;
import app.clientqueue.GroupEntry;
import com.google.common.collect.ImmutableList;

public class SubscriptionGroup {

    @annotations.NotNull
    private final String groupId;
    private final boolean shared;
    @annotations.NotNull
    private final clock.VectorClock policy;
    @annotations.NotNull
    private final ImmutableList<backend.Backend> members;
    /**
     * Starts false in both constructors and is the only field that setProcessed can change.
     */
    private boolean processed;

    public SubscriptionGroup(@annotations.NotNull final String groupId,
                             final boolean shared,
                             @annotations.NotNull final clock.VectorClock policy,
                             @annotations.NotNull final ImmutableList<backend.Backend> members) {
        this.processed = false;
        this.groupId = groupId;
        this.shared = shared;
        this.policy = policy;
        this.members = members;
    }

    public SubscriptionGroup(@annotations.NotNull final Group group) {
        this.processed = false;
        this.groupId = group.getName();
        // The shared flag is taken from the group's isSealed value, and the policy from its
        // getType on the next line.
        this.shared = group.isSealed();
        this.policy = group.getType();
        // Keeps only each entry's backend, so tags and cached flags are dropped and PubrelPacket
        // backends stay unwrapped, unlike in RetainedGroup; the immutable copy does not follow
        // later group changes.
        this.members = group.getEntries()
                .stream()
                .map(GroupEntry::getBackend)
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
    public ImmutableList<backend.Backend> getMembers() {
        return members;
    }
}
