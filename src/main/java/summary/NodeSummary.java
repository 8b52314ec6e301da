/*
 * Keeps the dashboard data for one node: a mutable Status snapshot plus bounded time series for
 * messages, connections, subscriptions, retained and queued messages and node count. Callers push
 * one point per metric with a timestamp through the add methods. Each Series keeps at most
 * plotCountMax points, replacing the newest point when its timestamp repeats and dropping the
 * oldest on overflow. Series methods are synchronized, so points can be added and read from
 * different threads, while Status has plain fields and no locking.
 */
package summary;

import annotations.NotNull;
import annotations.Nullable;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The dashboard figures of one node: its current status and, per metric, a series of points, one
 * per plot interval and at most plotCountMax of them (the oldest drop out). The message series,
 * incoming and outgoing, are the first seriesCount series.
 */
public class NodeSummary {

    private final int plotInterval;
    /**
     * Null until setNodeId is called; nothing else sets it.
     */
    private @Nullable String nodeId;
    private final @NotNull Status status = new Status();
    /**
     * Index 0 holds incoming and index 1 outgoing messages, so seriesCount must be at least 2 or
     * the message add methods throw IndexOutOfBoundsException.
     */
    private final @NotNull List<Series> messageSeries;
    private final @NotNull Series connections;
    private final @NotNull Series subscriptions;
    private final @NotNull Series retainedMessages;
    private final @NotNull Series queuedMessages;
    private final @NotNull Series nodeCount;

    /**
     * Every series shares the same plotCountMax. plotInterval is only stored and returned, never
     * used to space or check timestamps.
     */
    public NodeSummary(final int plotCountMax, final int plotInterval, final int seriesCount) {
        this.plotInterval = plotInterval;
        this.messageSeries = new ArrayList<>(seriesCount);
        for (int i = 0; i < seriesCount; i++) {
            messageSeries.add(new Series(plotCountMax));
        }
        connections = new Series(plotCountMax);
        subscriptions = new Series(plotCountMax);
        retainedMessages = new Series(plotCountMax);
        queuedMessages = new Series(plotCountMax);
        nodeCount = new Series(plotCountMax);
    }

    public @Nullable String getNodeId() {
        return nodeId;
    }

    public void setNodeId(final @NotNull String nodeId) {
        this.nodeId = nodeId;
    }

    public int getPlotInterval() {
        return plotInterval;
    }

    /**
     * Returns the same Status instance every time, and callers update it in place through its
     * setters.
     */
    public @NotNull Status status() {
        return status;
    }

    public void addIncomingMessages(final long timestamp, final @NotNull MessageCount count) {
        // Only the count is plotted; the MessageCount's own timestamp is ignored in favour of the
        // timestamp argument.
        messageSeries.get(0).add(timestamp, count.getCount());
    }

    public void addOutgoingMessages(final long timestamp, final @NotNull MessageCount count) {
        messageSeries.get(1).add(timestamp, count.getCount());
    }

    public void addConnections(final long timestamp, final int value) {
        connections.add(timestamp, value);
    }

    public void addSubscriptions(final long timestamp, final long value) {
        subscriptions.add(timestamp, value);
    }

    public void addRetainedMessages(final long timestamp, final long value) {
        retainedMessages.add(timestamp, value);
    }

    public void addQueuedMessages(final long timestamp, final long value) {
        queuedMessages.add(timestamp, value);
    }

    public void addNodeCount(final long timestamp, final int value) {
        nodeCount.add(timestamp, value);
    }

    public @NotNull Series getConnections() {
        return connections;
    }

    public @NotNull Series getSubscriptions() {
        return subscriptions;
    }

    public @NotNull Series getRetainedMessages() {
        return retainedMessages;
    }

    public @NotNull Series getQueuedMessages() {
        return queuedMessages;
    }

    public @NotNull Series getNodeCount() {
        return nodeCount;
    }

    /**
     * Points of one metric, oldest first; a point for a timestamp already held replaces it.
     */
    public static class Series {

        /**
         * Each point is a two-element array {timestamp, value}, and the last element of the deque
         * is the newest.
         */
        private final @NotNull Deque<long[]> points = new ArrayDeque<>();
        private final int plotCountMax;

        Series(final int plotCountMax) {
            this.plotCountMax = plotCountMax;
        }

        /**
         * Package-private, so points come in only through the NodeSummary add methods.
         */
        synchronized void add(final long timestamp, final long value) {
            // Only the newest point is compared. With points at 10 and 20, adding 20 again
            // replaces the value at 20, but adding 10 again appends a second point at 10.
            if (!points.isEmpty() && points.peekLast()[0] == timestamp) {
                points.pollLast();
            }
            points.addLast(new long[]{timestamp, value});
            // Trims from the oldest end: with plotCountMax 3 and points at 10, 20 and 30, adding
            // 40 drops 10. A plotCountMax of 0 or less leaves the series empty after every add.
            while (points.size() > plotCountMax) {
                points.pollFirst();
            }
        }

        /**
         * The latest value, 0 without points.
         */
        public synchronized long latest() {
            return points.isEmpty() ? 0 : points.peekLast()[1];
        }

        public synchronized @NotNull List<long[]> getPoints() {
            // Copies the deque so callers can iterate without the lock. The long[] points
            // themselves are shared, so writing into one changes the series.
            return Collections.unmodifiableList(new ArrayList<>(points));
        }
    }

    /**
     * The node's current state.
     */
    public static class Status {

        /**
         * The string fields start empty rather than null and the numbers at 0, so a Status read
         * before any setter returns blanks and zeros.
         */
        private String version = "";
        private String productName = "";
        private String hostName = "";
        private String licenseType = "";
        /**
         * No setter checks the range of its value.
         */
        private int cpuUsage;
        private long memoryUsage;
        private long memoryPool;
        private long diskUsage;
        private String diskPath = "";
        private long bytesReceived;
        private long bytesSent;
        private long messagesReceived;
        private long messagesSent;
        private long incomingMessageCount;
        private long outgoingMessageCount;

        public String getVersion() {
            return version;
        }

        public void setVersion(final String version) {
            this.version = version;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(final String productName) {
            this.productName = productName;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(final String hostName) {
            this.hostName = hostName;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public void setLicenseType(final String licenseType) {
            this.licenseType = licenseType;
        }

        public int getCpuUsage() {
            return cpuUsage;
        }

        public void setCpuUsage(final int cpuUsage) {
            this.cpuUsage = cpuUsage;
        }

        public long getMemoryUsage() {
            return memoryUsage;
        }

        public void setMemoryUsage(final long memoryUsage) {
            this.memoryUsage = memoryUsage;
        }

        public long getMemoryPool() {
            return memoryPool;
        }

        public void setMemoryPool(final long memoryPool) {
            this.memoryPool = memoryPool;
        }

        public long getDiskUsage() {
            return diskUsage;
        }

        public void setDiskUsage(final long diskUsage) {
            this.diskUsage = diskUsage;
        }

        public String getDiskPath() {
            return diskPath;
        }

        public void setDiskPath(final String diskPath) {
            this.diskPath = diskPath;
        }

        public long getBytesReceived() {
            return bytesReceived;
        }

        public void setBytesReceived(final long bytesReceived) {
            this.bytesReceived = bytesReceived;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public void setBytesSent(final long bytesSent) {
            this.bytesSent = bytesSent;
        }

        public long getMessagesReceived() {
            return messagesReceived;
        }

        public void setMessagesReceived(final long messagesReceived) {
            this.messagesReceived = messagesReceived;
        }

        public long getMessagesSent() {
            return messagesSent;
        }

        public void setMessagesSent(final long messagesSent) {
            this.messagesSent = messagesSent;
        }

        public long getIncomingMessageCount() {
            return incomingMessageCount;
        }

        public void setIncomingMessageCount(final long incomingMessageCount) {
            this.incomingMessageCount = incomingMessageCount;
        }

        public long getOutgoingMessageCount() {
            return outgoingMessageCount;
        }

        public void setOutgoingMessageCount(final long outgoingMessageCount) {
            this.outgoingMessageCount = outgoingMessageCount;
        }
    }
}
