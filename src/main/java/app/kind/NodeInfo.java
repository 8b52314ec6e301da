/*
 * Mutable holder for a node id and its start and end times, all nullable. It is filled either
 * through the full constructor or through the no-argument constructor and the setters.
 */
package app.kind;

import annotations.Nullable;

public class NodeInfo {

    @Nullable
    private String nodeId;
    @Nullable
    private Long startTime;
    @Nullable
    private Long endTime;

    public NodeInfo() {
    }

    public NodeInfo(@Nullable final String nodeId, @Nullable final Long startTime, @Nullable final Long endTime) {
        this.nodeId = nodeId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Only a null start time counts as unset; a value of 0 is treated as set.
     */
    public boolean isStartTimeUnset() {
        return this.startTime == null;
    }

    public @Nullable String getNodeId() {
        return this.nodeId;
    }

    public @Nullable Long getStartTime() {
        return this.startTime;
    }

    public @Nullable Long getEndTime() {
        return this.endTime;
    }

    public void setNodeId(@Nullable final String nodeId) {
        this.nodeId = nodeId;
    }

    public void setStartTime(@Nullable final Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(@Nullable final Long endTime) {
        this.endTime = endTime;
    }
}
