/*
 * Builds one shared NodeSummary at startup from configured plot settings and fills in the node's
 * fixed details once. It then schedules updateMetrics to run repeatedly on the injected executor.
 * Each round computes one aligned timestamp and asks every provider for an asynchronous value.
 * Callbacks write those values into the summary as time-series points or status fields. Null
 * results are replaced with fallback values, and failures are only logged at debug level. Readers
 * get that same mutable summary instance through getDashboardMetrics.
 */
package app.dashboard;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigReader;

import cluster.dispatch.NodeIdentity;

import directories.BackupDirectories;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import controlcenter.executor.CallbackExecutorQualifier;

import metrics.ClientRegistry;
import metrics.ConnectionCounter;
import metrics.CpuUsageProvider;
import metrics.DiskSpaceProvider;
import metrics.IncomingMessageCounter;
import metrics.JaxbXmlIterator;
import metrics.QueuedMessageCounter;
import metrics.RetainedMessageCounter;
import metrics.SubscribePacket;
import metrics.SubscriptionProvider;
import metrics.XmlValueReader;

import summary.MessageCount;
import summary.NetworkStats;
import summary.NodeSummary;

import diagnostics.EventLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class DashboardMetricsUpdater implements SummaryProvider {
    private static final Logger log = LoggerFactory.getLogger(DashboardMetricsUpdater.class);
    /**
     * Passed to NodeSummary as its third constructor argument when start builds the summary.
     */
    private static final int seriesCount = 2;

    private final ListeningScheduledExecutorService executor;
    private final ConnectionCounter connectionCounter;
    private final IncomingMessageCounter incomingMessageCounter;
    private final SubscriptionProvider outgoingMessageCounter;
    private final JaxbXmlIterator subscriptionCounter;
    private final RetainedMessageCounter retainedMessageCounter;
    private final QueuedMessageCounter queuedMessageCounter;
    private final ClientRegistry nodeCounter;
    private final XmlValueReader networkStatsProvider;
    private final CpuUsageProvider cpuUsageProvider;
    private final SubscribePacket memoryProvider;
    private final DiskSpaceProvider diskSpaceProvider;
    private final ConfigReader config;
    private final NodeIdentity nodeInfoProvider;
    private final BackupDirectories brokerInfo;
    /**
     * Stays null until start runs, so getDashboardMetrics returns null before then. After that,
     * callbacks running on whatever thread completes a provider future write into this one
     * instance.
     */
    private NodeSummary dashboardMetrics;
    /**
     * Used as the bucket width for timestamps from System.currentTimeMillis, so it is in
     * milliseconds. While it is still 0 (before start), the alignment division in updateMetrics
     * would throw ArithmeticException.
     */
    private int plotInterval;

    @Inject
    public DashboardMetricsUpdater(
            @CallbackExecutorQualifier ListeningScheduledExecutorService executor,
            ConnectionCounter connectionCounter,
            IncomingMessageCounter incomingMessageCounter,
            SubscriptionProvider outgoingMessageCounter,
            JaxbXmlIterator subscriptionCounter,
            RetainedMessageCounter retainedMessageCounter,
            QueuedMessageCounter queuedMessageCounter,
            ClientRegistry nodeCounter,
            XmlValueReader networkStatsProvider,
            CpuUsageProvider cpuUsageProvider,
            SubscribePacket memoryProvider,
            DiskSpaceProvider diskSpaceProvider,
            ConfigReader config,
            NodeIdentity nodeInfoProvider,
            BackupDirectories brokerInfo) {
        this.executor = executor;
        this.connectionCounter = connectionCounter;
        this.incomingMessageCounter = incomingMessageCounter;
        this.outgoingMessageCounter = outgoingMessageCounter;
        this.subscriptionCounter = subscriptionCounter;
        this.retainedMessageCounter = retainedMessageCounter;
        this.queuedMessageCounter = queuedMessageCounter;
        this.nodeCounter = nodeCounter;
        this.networkStatsProvider = networkStatsProvider;
        this.cpuUsageProvider = cpuUsageProvider;
        this.memoryProvider = memoryProvider;
        this.diskSpaceProvider = diskSpaceProvider;
        this.config = config;
        this.nodeInfoProvider = nodeInfoProvider;
        this.brokerInfo = brokerInfo;
    }

    /**
     * Runs once after injection. The order inside matters: the summary must exist before
     * initStaticMetrics dereferences it and before the first scheduled update.
     */
    @PostConstruct
    public void start() {
        int plotCountMax = config.getInt("control-center.dashboard.full_graph.plot_count_max");
        plotInterval = config.getInt("control-center.dashboard.full_graph.plot_interval");
        dashboardMetrics = new NodeSummary(plotCountMax, plotInterval, seriesCount);

        initStaticMetrics();

        long delay = config.getLong("control-center.dashboard.metrics.write.delay");
        // With a fixed delay, the first run comes after delay ms, and each later run starts delay
        // ms after the previous one finishes, so slow rounds never overlap.
        executor.scheduleWithFixedDelay(() -> {
            // The catch keeps the schedule alive: a scheduled executor stops repeating a task once
            // it throws.
            try {
                updateMetrics();
            } catch (Exception ex) {
                log.debug("Exception thrown while writing dashboard metrics: ", ex);
            }
        }, delay, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Called once from start. These values are never refreshed by the periodic update.
     */
    private void initStaticMetrics() {
        dashboardMetrics.setNodeId(nodeInfoProvider.getNodeId());
        dashboardMetrics.status().setVersion(brokerInfo.getVersion());
        dashboardMetrics.status().setProductName(brokerInfo.getProductName());

        String licenseType = brokerInfo.getLicenseType();

        String hostName;
        try {
            // Resolving the local host can fail on hosts with broken name resolution, and the
            // dashboard then shows the literal fallback instead.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            hostName = "Unknown";
        }
        dashboardMetrics.status().setHostName(hostName);
        dashboardMetrics.status().setLicenseType(licenseType);
    }

    @Override
    public NodeSummary getDashboardMetrics() {
        return dashboardMetrics;
    }

    @Override
    public void updateMetrics() {
        // align the timestamp to the start of the current plot interval
        long timestamp = System.currentTimeMillis() / plotInterval * plotInterval;
        // Example: with plotInterval 5000 and a clock of 1000012345, the integer division yields
        // 200002, and multiplying back gives 1000010000. All seven series calls below share this
        // value, so one round's points land in the same bucket. Each call only registers a
        // callback and returns before its result arrives.
        recordConnections(timestamp);
        recordIncomingMessages(timestamp);
        recordOutgoingMessages(timestamp);
        recordSubscriptions(timestamp);
        recordRetainedMessages(timestamp);
        recordQueuedMessages(timestamp);
        recordNodeCount(timestamp);

        // These four update only the status section and take no timestamp, so they show the latest
        // reading rather than a plotted history.
        collectCpuUsage();
        collectMemoryUsage();
        collectDiskSpace();
        collectNetworkStats();
        // Recorded once the requests are issued, not once their callbacks have completed.
        EventLog.record("DashboardMetricsUpdated");
    }

    private void collectCpuUsage() {
        // With directExecutor the callback runs on the thread that completes the future, or on the
        // calling thread if the future is already done.
        Futures.addCallback(cpuUsageProvider.fetchCpuUsage(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(@Nullable
            Long result) {
                if (result == null) {
                    result = 0L;
                }
                // Math.toIntExact throws ArithmeticException if the reading does not fit in an
                // int.
                dashboardMetrics.status().setCpuUsage(Math.toIntExact(result));
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting cpu failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void collectMemoryUsage() {
        Futures.addCallback(memoryProvider.fetchMemoryUsage(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(@Nullable
            Long result) {
                if (result == null) {
                    result = 0L;
                }
                dashboardMetrics.status().setMemoryUsage(result);
                // The pool value is read from the provider when the callback fires, not when the
                // request was made.
                dashboardMetrics.status().setMemoryPool(memoryProvider.getMemoryPool());
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting jvm memory failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void collectDiskSpace() {
        Futures.addCallback(diskSpaceProvider.fetchDiskUsage(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(@Nullable
            Long result) {
                if (result == null) {
                    // A null disk reading is stored as 1, unlike the other metrics, which fall
                    // back to 0.
                    result = 1L;
                }
                dashboardMetrics.status().setDiskUsage(result);
                dashboardMetrics.status().setDiskPath(diskSpaceProvider.getDiskPath());
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting disk space failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void collectNetworkStats() {
        Futures.addCallback(networkStatsProvider.fetchNetworkStats(), new FutureCallback<NetworkStats>() {
            @Override
            public void onSuccess(@Nullable
            NetworkStats result) {
                // On a null result, only the received counters are reset to 0. The sent counters
                // keep whatever the previous round stored.
                if (result == null) {
                    dashboardMetrics.status().setBytesReceived(0L);
                    dashboardMetrics.status().setMessagesReceived(0L);
                } else {
                    dashboardMetrics.status().setBytesReceived(result.getBytesReceived());
                    dashboardMetrics.status().setBytesSent(result.getBytesSent());
                    dashboardMetrics.status().setMessagesReceived(result.getMessagesReceived());
                    dashboardMetrics.status().setMessagesSent(result.getMessagesSent());
                }
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting mqtt network stats failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordNodeCount(long timestamp) {
        Futures.addCallback(nodeCounter.countNodes(), new FutureCallback<Integer>() {
            @Override
            public void onSuccess(@Nullable
            Integer t) {
                if (t == null) {
                    t = 0;
                }
                // Uses the timestamp captured when the request was made, not the completion time,
                // so a late result still lands in its round's bucket.
                dashboardMetrics.addNodeCount(timestamp, t);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting node count failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordQueuedMessages(long timestamp) {
        Futures.addCallback(queuedMessageCounter.countQueued(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(@Nullable
            Long queuedMessages) {
                if (queuedMessages == null) {
                    queuedMessages = 0L;
                }
                // Like the other series, a null count is plotted as 0 rather than skipped, so the
                // graph shows a point for every round.
                dashboardMetrics.addQueuedMessages(timestamp, queuedMessages);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting queued messages failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordRetainedMessages(long timestamp) {
        Futures.addCallback(retainedMessageCounter.countRetained(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(@Nullable
            Long retainedMessages) {
                if (retainedMessages == null) {
                    retainedMessages = 0L;
                }
                dashboardMetrics.addRetainedMessages(timestamp, retainedMessages);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting retained messages failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordSubscriptions(long timestamp) {
        Futures.addCallback(subscriptionCounter.countSubscriptions(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(@Nullable
            Long subscriptions) {
                if (subscriptions == null) {
                    subscriptions = 0L;
                }
                dashboardMetrics.addSubscriptions(timestamp, subscriptions);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting subscriptions failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordOutgoingMessages(long timestamp) {
        Futures.addCallback(outgoingMessageCounter.countOutgoing(), new FutureCallback<MessageCount>() {
            @Override
            public void onSuccess(@Nullable
            MessageCount value) {
                if (value == null) {
                    // A null result becomes a zero count stamped with this round's timestamp. Both
                    // the series and the status counter below therefore receive 0.
                    value = new MessageCount(timestamp, 0L);
                }
                dashboardMetrics.addOutgoingMessages(timestamp, value);
                // The status field mirrors the count of the most recent successful round.
                dashboardMetrics.status().setOutgoingMessageCount(value.getCount());
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting outgoing messages failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordIncomingMessages(long timestamp) {
        Futures.addCallback(incomingMessageCounter.countIncoming(), new FutureCallback<MessageCount>() {
            @Override
            public void onSuccess(@Nullable
            MessageCount value) {
                if (value == null) {
                    value = new MessageCount(timestamp, 0L);
                }
                dashboardMetrics.addIncomingMessages(timestamp, value);
                // Same pattern as outgoing messages: the plotted point and the status counter come
                // from the same MessageCount.
                dashboardMetrics.status().setIncomingMessageCount(value.getCount());
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting incoming messages failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void recordConnections(long timestamp) {
        Futures.addCallback(connectionCounter.countConnections(), new FutureCallback<Integer>() {
            @Override
            public void onSuccess(@Nullable
            Integer clients) {
                if (clients == null) {
                    clients = 0;
                }
                // A null connection count is recorded as 0 at this round's timestamp.
                dashboardMetrics.addConnections(timestamp, clients);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                log.debug("Collecting connections failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }
}
