/*
 * Supplies the built-in default values for the server's string-keyed settings. Each public String
 * constant is a property key. The static initializer calls createDefaults once while the class
 * loads, and stores the resulting key-to-value HashMap in DEFAULTS. Most defaults are fixed
 * literals, but some thread and cache sizes are derived from Runtime.availableProcessors. Two
 * system-metric switches depend on the isWindows flag, which the first static block sets through
 * JNA's Platform; that block has to finish before createDefaults runs. Every value is kept as a
 * String, and nothing here parses or range-checks it.
 */
package app.config;

import annotations.NotNull;
import com.google.common.annotations.VisibleForTesting;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and no instance state exists. Loading the class is what fills DEFAULTS,
 * so referencing any key constant or the map is enough to build the defaults.
 */
public class ConfigDefaults {

    /**
     * Flag read by createDefaults when it picks the network and disk metric defaults. It starts as
     * false, so if the platform probe below fails, those two defaults take their non-Windows value
     * "true".
     */
    private static boolean isWindows = false;

    static {
        // The probe is guarded so that an Exception thrown from JNA cannot abort class
        // initialisation. An exception escaping a static initializer would surface as
        // ExceptionInInitializerError, and later uses of the class would then fail with
        // NoClassDefFoundError. The catch covers Exception subclasses only, not Errors.
        try {
            // Platform.isWindows is read exactly once, at class load, and never refreshed. Every
            // later call to createDefaults therefore sees the same flag.
            isWindows = Platform.isWindows();
        } catch (Exception e) {
            // ignore
        }
    }

    /*
      General
     */

    public static final String PERSISTENCE_SHUTDOWN_GRACE_PERIOD = "persistence.shutdown.grace-period";
    /**
     * Lookups in DEFAULTS match on the string value, not the Java field name. Renaming a field
     * changes nothing at runtime, but editing a string changes which setting the key addresses,
     * and drops the old default for it.
     */
    public static final String PERSISTENCE_SHUTDOWN_TIMEOUT = "persistence.shutdown.timeout";
    public static final String PERSISTENCE_STARTUP_SHUTDOWN_TIMEOUT = "persistence.startup.shutdown.timeout";
    /**
     * Its default is coresTimesFour. On a host reporting 8 processors it is "32"; on 1 processor
     * it is "4".
     */
    public static final String PERSISTENCE_STARTUP_THREAD_POOL_SIZE = "persistence.startup.thread_pool_size";
    /**
     * Although it is declared among the persistence keys, its default is set with the other MQTT
     * entries at the top of createDefaults. Neither the declaration position nor the order of puts
     * changes the result, unless two keys share a string.
     */
    public static final String MQTT_INFLIGHT_MAX_WINDOW_SIZE = "mqtt.inflight.max-window-size";

    /**
     * The default is "64". PAYLOAD_PERSISTENCE_BUCKET_COUNT also defaults to "64", but it is a
     * separate entry, so changing one leaves the other unchanged.
     */
    public static final String PERSISTENCE_BUCKET_COUNT = "persistence.bucket.count";
    /**
     * The subscription and client-session chunk size defaults are both "2000". They are
     * independent keys.
     */
    public static final String PERSISTENCE_SUBSCRIPTIONS_MAX_CHUNK_SIZE = "persistence.subscriptions.max_chunk_size";
    public static final String PERSISTENCE_CLIENT_SESSIONS_MAX_CHUNK_SIZE = "persistence.client-sessions.max_chunk_size";
    /**
     * The default is coresTimesTwo, so an 8-processor host gets "16" and a 1-processor host gets
     * "2". The credits-per-execution default is "65" and the check schedule default is "500".
     */
    public static final String SINGLE_WRITER_THREAD_POOL_SIZE = "single_writer.thread_pool_size";
    public static final String SINGLE_WRITER_CREDITS_PER_EXECUTION = "single_writer.credits_per_execution";
    public static final String SINGLE_WRITER_CHECK_SCHEDULE = "single_writer.check_schedule";

    /**
     * The defaults are "500" for max retries and "100" for the interval. The two numbers multiply
     * to 50000 in the interval's unit.
     */
    public static final String PERSISTENCE_CLOSE_RETRY_MAX_RETRIES = "persistence.close.retry.max_retries";
    public static final String PERSISTENCE_CLOSE_RETRY_INTERVAL = "persistence.close.retry.interval";

    /**
     * The executor size default is "1" and its timeout default is "60". The size is fixed rather
     * than core-derived, unlike the single-writer and startup pools above it.
     */
    public static final String PERSISTENCE_CLIENT_SESSION_EXECUTOR_SIZE = "persistence.client-session.executor.size";
    public static final String PERSISTENCE_CLIENT_SESSION_EXECUTOR_TIMEOUT = "persistence.client-session.executor.timeout";
    public static final String PERSISTENCE_CONNECTED_CLIENTS_TOPIC_TREE_REPLICATION_BATCH_SIZE = "persistence.connected-clients.topic-tree-replication.batch-size";
    /**
     * The default is "10240", which equals 10 × 1024.
     */
    public static final String PERSISTENCE_CONNECTION_ATTRIBUTE_VALUE_MAX_SIZE = "persistence.connection-attribute.value.max_size";

    /**
     * The cleanup chunk size default is "10000" and the distribution level default is "3".
     */
    public static final String TOPIC_TREE_CLEANUP_CHUNK_SIZE = "topic-tree.cleanup.chunk-size";
    public static final String TOPIC_TREE_DISTRIBUTION_LEVEL = "topic-tree.distribution-level";

    /**
     * The general batched read count defaults to "100". The retained variant below defaults to
     * "163840", which is 160 × 1024 and 1638.4 times larger.
     */
    public static final String PERSISTENCE_BATCHED_READ_COUNT = "persistence.batched.read.count";

    public static final String PERSISTENCE_RETAINED_BATCHED_READ_COUNT = "persistence.retained.batched.read.count";

    /*
      Xodus
     */

    public static final String XODUS_ENVIRONMENT_JMX = "xodus.persistence.environment.jmx";
    /**
     * The default is "DELETE" in upper case. The control-center clients counterpart defaults to
     * "delete" in lower case; the two are separate entries and each keeps its own spelling.
     */
    public static final String XODUS_ENVIRONMENT_GC_TYPE = "xodus.persistence.environment.gc.type";
    /**
     * The Xodus environment defaults share their numbers with the
     * CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_* keys: deletion delay 60000, run period
     * 30000, files interval 1, min age 2, sync period 1000, durable writes "false". Changing one
     * group's default does not touch the other.
     */
    public static final String XODUS_ENVIRONMENT_GC_DELETION_DELAY = "xodus.persistence.environment.gc.deletion.delay";
    public static final String XODUS_ENVIRONMENT_GC_RUN_PERIOD = "xodus.persistence.environment.gc.run.period";
    public static final String XODUS_ENVIRONMENT_GC_FILES_INTERVAL = "xodus.persistence.environment.gc.files.interval";
    public static final String XODUS_ENVIRONMENT_GC_MIN_AGE = "xodus.persistence.environment.gc.min.age";
    public static final String XODUS_ENVIRONMENT_SYNC_PERIOD = "xodus.persistence.environment.sync.period";
    public static final String XODUS_ENVIRONMENT_DURABLE_WRITES = "xodus.persistence.environment.durable.writes";

    /*
       MQTT 5
     */

    public static final String QOS0_MEMORY_HARD_LIMIT_DIVISOR = "qos0.memory-hard-limit.divisor";
    /**
     * The per-client limit default is "5242880", which equals 5 × 1048576. The hard-limit divisor
     * defaults to "4" and the not-writable queue size to "1000".
     */
    public static final String QOS0_MEMORY_LIMIT_PER_CLIENT = "qos0.memory-limit.per-client";
    public static final String QOS0_NOT_WRITABLE_QUEUE_SIZE = "qos0.not-writable.queue-size";

    /**
     * Two separate poll caps: a count defaulting to "50" and a byte size defaulting to "5242880".
     */
    public static final String PUBLISH_POLL_BATCH_SIZE = "publish.poll-batch-size";
    public static final String PUBLISH_POLL_BATCH_BYTE_SIZE = "publish.poll-batch-byte-size";

    public static final String SHARED_SUBSCRIPTION_SHARDS = "shared-subscription.shards";

    /**
     * The retained queue size default is "100000" and the retained get retry delay default is
     * "100".
     */
    public static final String RETAINED_QUEUE_SIZE = "retained.queue-size";
    public static final String PERSISTENCE_RETAINED_MESSAGE_GET_RETRY_DELAY = "persistence.retained-message.get-retry-delay";

    /**
     * The payload cache concurrency level defaults to the fixed "16". The shared subscription and
     * subscriber caches instead default to cores, so only they vary with the host.
     */
    public static final String PAYLOAD_CACHE_DURATION = "payload_cache.duration";
    public static final String PAYLOAD_CACHE_SIZE = "payload_cache.size";
    public static final String PAYLOAD_CACHE_CONCURRENCY_LEVEL = "payload_cache.concurrency_level";
    /**
     * The cleanup schedule default is "250" and the cleanup delay default is "2000". The cleanup
     * thread count default is coresTimesTwo, for example "16" on 8 processors.
     */
    public static final String PAYLOAD_PERSISTENCE_CLEANUP_SCHEDULE = "payload_persistence.cleanup_schedule";
    public static final String PAYLOAD_PERSISTENCE_CLEANUP_DELAY = "payload_persistence.cleanup_delay";
    public static final String PAYLOAD_PERSISTENCE_BUCKET_COUNT = "payload_persistence.bucket_count";
    public static final String PAYLOAD_PERSISTENCE_CLEANUP_THREADS = "payload_persistence.cleanup_threads";

    /**
     * The suspected-check schedule default is "3600" and stack trace logging defaults to "false".
     */
    public static final String PAYLOAD_PERSISTENCE_SUSPECTED_CHECK_SCHEDULE = "payload_persistence.suspected_check.schedule";
    public static final String PAYLOAD_PERSISTENCE_LOG_STACKTRACE = "payload_persistence.log.stacktrace";

    /**
     * Periodic verification defaults to "false". Its delay still has a default of "150", so a
     * lookup for the delay returns a value even while verification is off.
     */
    public static final String PAYLOAD_PERSISTENCE_VERIFY_REFERENCE_COUNT_PERIODICALLY = "payload_persistence.verify_reference_count_periodically";
    public static final String PAYLOAD_PERSISTENCE_REFERENCE_COUNT_VERIFICATION_DELAY = "payload_persistence.reference_count_verification_delay";

    /*
      Control Center
     */

    public static final String CONTROL_CENTER_DEFAULT_DATA_STORE_ENABLED = "control-center.default.data.store.enabled";
    /**
     * The port default is "8080". Boolean settings in this group are stored as the strings "true"
     * or "false", never as Boolean objects.
     */
    public static final String CONTROL_CENTER_DEFAULT_PORT = "control-center.default.port";
    public static final String CONTROL_CENTER_DEFAULT_BIND_ADDRESS = "control-center.default.bind.address";
    public static final String CONTROL_CENTER_PRODUCTION_MODE = "control-center.production.mode";
    public static final String CONTROL_CENTER_LEGACY_PROPERTY_TO_STRING = "control-center.legacy.property.to.string";
    /**
     * Closing idle sessions defaults to "true", and its companion timeout defaults to "14400".
     * Both keys are present, so turning the switch on needs no extra timeout entry.
     */
    public static final String CONTROL_CENTER_CLOSE_IDLE_SESSIONS = "control-center.close.idle.sessions";
    public static final String CONTROL_CENTER_IDLE_SESSION_TIMEOUT = "control-center.idle.session.timeout";
    public static final String CONTROL_CENTER_SECURE_SCHEME = "control-center.secure.scheme";
    /**
     * The output buffer defaults to "32768", which is 2^15. The request and response header sizes
     * both default to "8192", which is 2^13.
     */
    public static final String CONTROL_CENTER_SECURE_OUTPUT_BUFFER_SIZE = "control-center.secure.output.buffer.size";
    public static final String CONTROL_CENTER_SECURE_REQUEST_HEADER_SIZE = "control-center.secure.request.header.size";
    public static final String CONTROL_CENTER_SECURE_RESPONSE_HEADER_SIZE = "control-center.secure.response.header.size";
    public static final String CONTROL_CENTER_SECURE_SEND_SERVER_VERSION = "control-center.secure.send.server.version";
    public static final String CONTROL_CENTER_SECURE_SEND_DATE_HEADER = "control-center.secure.send.date.header";
    public static final String CONTROL_CENTER_DEFAULT_USER_NAME = "control-center.default.user.name";
    public static final String CONTROL_CENTER_DEFAULT_USER_PASSWORD = "control-center.default.user.password";
    /**
     * The maximum pool size defaults to "2" and keep-alive to "30". These are fixed numbers,
     * independent of the processor count.
     */
    public static final String CONTROL_CENTER_THREAD_POOL_SIZE_MAXIMUM = "control-center.thread-pool.size.maximum";
    public static final String CONTROL_CENTER_THREAD_POOL_KEEP_ALIVE_SECONDS = "control-center.thread-pool.keep.alive.seconds";

    /**
     * One of the few defaults that is a non-numeric, non-boolean word:
     * "control-center-clients-session-persistence".
     */
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_NAME = "control-center.clients.persistence.name";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_JMX = "control-center.clients.persistence.environment.jmx";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_TYPE = "control-center.clients.persistence.environment.gc.type";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_DELETION_DELAY = "control-center.clients.persistence.environment.gc.deletion.delay";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_RUN_PERIOD = "control-center.clients.persistence.environment.gc.run.period";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_FILES_INTERVAL = "control-center.clients.persistence.environment.gc.files.interval";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_MIN_AGE = "control-center.clients.persistence.environment.gc.min.age";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_SYNC_PERIOD = "control-center.clients.persistence.environment.sync.period";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_DURABLE_WRITES = "control-center.clients.persistence.environment.durable.writes";
    /**
     * The entity iterable cache size defaults to "1024", its thread count to "2" and its direct
     * value max size to "512".
     */
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_SIZE = "control-center.clients.persistence.entity.iterable.cache.size";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_THREAD_COUNT = "control-center.clients.persistence.entity.iterable.cache.thread_count";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_DIRECT_VALUE_MAX_SIZE = "control-center.clients.persistence.entity.iterable.cache.direct.value.max.size";

    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_GATHER_STATISTICS  = "control-center.clients.persistence.gather.statistics";
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_MANAGEMENT = "control-center.clients.persistence.management";
    /**
     * The default "2147483648" is 2^31, one more than Integer.MAX_VALUE (2147483647). Reading it
     * with Integer.parseInt throws NumberFormatException, while Long.parseLong accepts it.
     */
    public static final String CONTROL_CENTER_CLIENTS_PERSISTENCE_MIN_DISK_SPACE = "control-center.clients.persistence.min.disk.space";

    /**
     * The metrics and attention-log write delays both default to "5000", the same as
     * INFORMATION_STORES_SCHEDULER_READ_DELAY.
     */
    public static final String CONTROL_CENTER_DASHBOARD_METRICS_WRITE_DELAY = "control-center.dashboard.metrics.write.delay";
    public static final String CONTROL_CENTER_DASHBOARD_ATTENTION_LOG_WRITE_DELAY = "control-center.dashboard.attention_log.write.delay";

    /**
     * The tab and full-graph pairs have identical defaults: plot count max "360" and plot interval
     * "10000". Each pair multiplies to 3600000 in the interval's unit.
     */
    public static final String CONTROL_CENTER_DASHBOARD_TAB_PLOT_COUNT_MAX = "control-center.dashboard.tab.plot_count_max";
    public static final String CONTROL_CENTER_DASHBOARD_TAB_PLOT_INTERVAL = "control-center.dashboard.tab.plot_interval";

    public static final String CONTROL_CENTER_DASHBOARD_FULL_GRAPH_PLOT_COUNT_MAX = "control-center.dashboard.full_graph.plot_count_max";
    public static final String CONTROL_CENTER_DASHBOARD_FULL_GRAPH_PLOT_INTERVAL = "control-center.dashboard.full_graph.plot_interval";

    public static final String INFORMATION_STORES_SCHEDULER_READ_DELAY = "information.stores.scheduler.read.delay";

    /*
      Supervision
     */

    public static final String SUPERVISION_ENABLED = "supervision.enabled";
    /**
     * The scheduler delay defaults to "1000". The task bounds default to a maximum of "50000" and
     * a minimum of "250". Nothing here checks that the minimum stays below the maximum once either
     * is overridden.
     */
    public static final String SUPERVISION_SCHEDULER_DELAY = "supervision.scheduler.delay";
    public static final String SUPERVISION_GLOBAL_TASKS_MAXIMUM = "supervision.global.tasks.maximum";
    public static final String SUPERVISION_GLOBAL_TASKS_MINIMUM = "supervision.global.tasks.minimum";

    /*
      Throttling
    */

    public static final String PUBLISH_SERVICE_ADD_CREDITS_RATE = "publish.service.add-credits.rate";
    /**
     * The initial publish credits default of "50000" is 25 times the per-tick default of "2000".
     */
    public static final String INITIAL_CLIENT_CREDITS_PUBLISH = "initial.client-credits.publish";
    public static final String INITIAL_CLIENT_CREDITS_PER_TICK = "initial.client-credits.per-tick";
    /**
     * The default publish cost is "5000" and the retained publish factor is "5". Multiplied, these
     * give 25000.
     */
    public static final String PUBLISH_COST_DEFAULT = "publish.cost.default";
    public static final String RETAINED_PUBLISH_FACTOR = "retained.publish.factor";
    public static final String MOVING_AVERAGE_WINDOW_SIZE = "moving.average.window.size";
    public static final String MIN_SUBSCRIBER_COUNT_FACTOR = "min.subscriber.count.factor";
    public static final String RECEIVE_BYTE_BUFFER_SIZE = "receive.byte.buffer-size";
    public static final String MOVING_AVERAGE_COUNT = "moving.average.count";
    /**
     * The "+" split joins at compile time into the single constant
     * "minimum.amount-of-clients.for.math-log-calculation". A lookup must use the joined string.
     */
    public static final String MINIMUM_AMOUNT_OF_CLIENTS_FOR_MATH_LOG_CALCULATION = "minimum.amount-of-clients.for" +
            ".math-log-calculation";
    /**
     * The joined keys are "throttled-clients.size-factor.greater-than" and
     * "throttled-clients.size-factor.less-or-equal". Their defaults are the decimal strings "2.0"
     * and "5.0", not integers.
     */
    public static final String THROTTLED_CLIENTS_SIZE_FACTOR_GREATER_THAN = "throttled-clients.size-factor.greater" +
            "-than";
    public static final String THROTTLED_CLIENTS_SIZE_FACTOR_LESS_OR_EQUAL = "throttled-clients.size-factor.less-or" +
            "-equal";
    /**
     * The random factor defaults to "50" and the auto-read credits divisor to "1".
     */
    public static final String ADD_CREDITS_RANDOM_FACTOR_PERCENTAGE = "add-credits.random-factor.percentage";
    public static final String RESET_AUTO_READ_CREDITS_DIVISOR = "reset-auto-read.credits-divisor";

    /*
      Xodus Log Cache
     */

    public static final String XODUS_LOG_CACHE_USE_NIO = "xodus.log-cache.use-nio";

    /*
      Shared Subscriptions
     */

    public static final String SHARED_SUBSCRIPTION_CACHE_DURATION = "shared_subscription_cache.duration";
    /**
     * The shared subscription and shared subscriber caches have matching defaults: duration
     * "1000", size "10000", and concurrency level equal to cores, for example "8" on an
     * 8-processor host.
     */
    public static final String SHARED_SUBSCRIPTION_CACHE_SIZE = "shared_subscription_cache.size";
    public static final String SHARED_SUBSCRIPTION_CACHE_CONCURRENCY_LEVEL = "shared_subscription_cache.concurrency_level";

    public static final String SHARED_SUBSCRIBER_CACHE_DURATION = "shared_subscriber_cache.duration";
    public static final String SHARED_SUBSCRIBER_CACHE_SIZE = "shared_subscriber_cache.size";
    public static final String SHARED_SUBSCRIBER_CACHE_CONCURRENCY_LEVEL = "shared_subscriber_cache.concurrency_level";

    /*
      Cleanup Job
     */

    public static final String CLEANUP_JOB_SCHEDULE = "cleanup_job.schedule";
    /**
     * The schedule default is "4" and the parallelism default is "1".
     */
    public static final String CLEANUP_JOB_PARALLELISM = "cleanup_job.parallelism";

    /**
     * The tombstone max age and offline-node max age both default to "18000". The vector clock
     * ignore threshold defaults to "14400", which is 80 % of that value; its schedule defaults to
     * "360".
     */
    public static final String TOMBSTONE_MAX_AGE = "tombstone.max_age";
    public static final String VECTOR_CLOCK_IGNORE_THRESHOLD = "vector-clock.ignore-threshold";
    public static final String VECTOR_CLOCK_IGNORE_SCHEDULE = "vector-clock.ignore-schedule";
    public static final String OFFLINE_NODE_MAX_AGE = "offline-node.max-age";

    /*
      Netty
     */

    public static final String NETTY_EPOLL_ENABLED = "netty.epoll-enabled";
    /**
     * The keep-alive factor default is the decimal string "1.5". The event executor thread count
     * default is coresTimesTwo.
     */
    public static final String MQTT_CONNECTION_KEEP_ALIVE_FACTOR = "mqtt.connection.keep-alive.factor";
    public static final String MQTT_ALLOW_DOLLAR_TOPICS = "mqtt.allow-dollar-topics";
    public static final String MQTT_EVENT_EXECUTOR_THREAD_COUNT = "mqtt.event-executor-thread-count";

    /**
     * All three connect-throttling factors default to the decimal string "2.0".
     */
    public static final String CONNECT_THROTTLING_INFLIGHT_TO_QUEUE = "connect_throttling.inflight_to_queue";
    public static final String CONNECT_THROTTLING_TIMEOUT_FACTOR = "connect_throttling.timeout_factor";
    public static final String CONNECT_THROTTLING_FEEDBACK_TO_TIME_BETWEEN = "connect_throttling.feedback_to_time_between";
    /**
     * The shutdown timeout defaults to "360". The message-id producer lock size below defaults to
     * the fixed "8".
     */
    public static final String EVENT_LOOP_GROUP_SHUTDOWN_TIMEOUT = "event-loop-group.shutdown.timeout";

    /**
     * QoS 0 ordering and dropping both default to "true".
     */
    public static final String MESSAGE_ORDERING_QOS_ZERO = "message-ordering.qos.zero";
    public static final String DROP_MESSAGES_QOS_ZERO = "drop-messages.qos.zero";

    public static final String MESSAGE_ID_PRODUCER_LOCK_SIZE = "message-id-producer.lock.size";

    /*
      Cluster
     */

    public static final String CLUSTER_RETRY_INTERVAL_REPLICATION_FINISHED = "cluster.retry_interval.replication_finished";
    /**
     * The connect timeout defaults to "10000", twice the request default timeout of "5000". The
     * replication-finished retry interval defaults to "1000" and the thread pool maximum to "8".
     */
    public static final String CLUSTER_CONNECT_TIMEOUT = "cluster.connect.timeout";
    public static final String CLUSTER_REQUEST_DEFAULT_TIMEOUT = "cluster.request.default_timeout";
    public static final String CLUSTER_THREAD_POOL_SIZE_MAXIMUM = "cluster.thread-pool.size.maximum";

    /**
     * The cache duration default is "150" and the size default is "1000000".
     */
    public static final String CLUSTER_PUBLISH_ID_CACHE_DURATION = "cluster.publish_id_cache.duration";
    public static final String CLUSTER_PUBLISH_ID_CACHE_SIZE = "cluster.publish_id_cache.size";

    /**
     * The merge/join/leave log interval defaults to "10000" and the LWT delay check schedule to
     * "1".
     */
    public static final String CLUSTER_MERGE_JOIN_LEAVE_LOG_INTERVAL = "cluster.merge-join-leave.log-interval";

    public static final String LWT_DELAY_CHECK_SCHEDULE = "lwt.delay-check-schedule";

    /**
     * Storing in persistence defaults to "true" and replication to "false". The two key strings
     * use different separators (hyphens versus dots), and each must be matched exactly as written.
     */
    public static final String ACKNOWLEDGE_AFTER_STORING_IN_PERSISTENCE = "acknowledge-after-storing-in-persistence";
    public static final String ACKNOWLEDGE_AFTER_REPLICATION = "acknowledge.after.replication";

    // node discovery: "static" (the cluster.initial.members list) or "extensions" (the extensions' discovery callbacks)
    public static final String CLUSTER_DISCOVERY = "cluster.discovery";
    /**
     * The joined key is "cluster.discovery.extensions.reload-interval" with default "60". The
     * init-timeout key and the joined callback-added key
     * "cluster.discovery.extensions.callback-added-timeout" both default to "120".
     */
    public static final String CLUSTER_DISCOVERY_EXTENSIONS_RELOAD_INTERVAL = "cluster.discovery.extensions" +
            ".reload-interval";
    public static final String CLUSTER_DISCOVERY_EXTENSIONS_INIT_TIMEOUT = "cluster.discovery.extensions.init-timeout";
    public static final String CLUSTER_DISCOVERY_EXTENSIONS_CALLBACK_ADDED_TIMEOUT = "cluster.discovery.extensions" +
            ".callback-added-timeout";

    /*
      Miscellaneous
     */

    public static final String EXECUTOR_SAMPLING_RATE = "executor.sampling-rate";

    /**
     * Both socket buffer size defaults are the negative string "-1", unlike the positive size
     * defaults around them.
     */
    public static final String LISTENER_SOCKET_RECEIVE_BUFFER_SIZE = "listener.socket.receive-buffer-size";
    public static final String LISTENER_SOCKET_SEND_BUFFER_SIZE = "listener.socket.send-buffer-size";

    /**
     * The joined keys are "listener.client-write-buffer.high-threshold" with default "65536"
     * (2^16) and "listener.client-write-buffer.low-threshold" with default "32768" (2^15). High is
     * twice low in the defaults; nothing here enforces that order after an override.
     */
    public static final String LISTENER_CLIENT_WRITE_BUFFER_HIGH_THRESHOLD = "listener.client-write-buffer" +
            ".high-threshold";
    public static final String LISTENER_CLIENT_WRITE_BUFFER_LOW_THRESHOLD = "listener.client-write-buffer" +
            ".low-threshold";

    /**
     * The outgoing bandwidth throttling default is "0".
     */
    public static final String OUTGOING_BANDWIDTH_THROTTLING_DEFAULT = "outgoing.bandwidth-throttling.default";

    /**
     * Expiring in-flight messages and in-flight PUBREL both default to "false".
     */
    public static final String PUBLISH_EXPIRE_INFLIGHT_MESSAGES = "publish.expire-inflight-messages";
    public static final String PUBLISH_EXPIRE_INFLIGHT_PUBREL = "publish.expire-inflight-pubrel";

    /*
      SSL
     */

    public static final String SSL_RELOAD_ENABLED = "ssl.reload_enabled";
    /**
     * Reloading defaults to "true" with interval "10". Native SSL on Windows defaults to "false";
     * unlike the metric switches, it does not depend on the isWindows flag.
     */
    public static final String SSL_RELOAD_INTERVAL = "ssl.reload_interval";
    public static final String SSL_NATIVE_ON_WINDOWS = "ssl.native_on_windows";

    /**
     * The startup GC default is "true".
     */
    public static final String STARTUP_GC = "startup.gc";

    /*
      Cluster config
     */

    // debug
    public static final String CLUSTER_DEBUG_ENABLED = "cluster.debug.enabled";

    // udp
    public static final String CLUSTER_UDP_IP_TTL = "cluster.udp.ip_ttl";
    /**
     * The UDP IP TTL defaults to "4" and TOS to "8". All four UDP unicast and multicast buffer
     * sizes default to "5000000", one tenth of the TCP buffer defaults of "50000000".
     */
    public static final String CLUSTER_UDP_TOS = "cluster.udp.tos";
    public static final String CLUSTER_UDP_UCAST_RECV_BUF_SIZE = "cluster.udp.ucast_recv_buf_size";
    public static final String CLUSTER_UDP_UCAST_SEND_BUF_SIZE = "cluster.udp.ucast_send_buf_size";
    public static final String CLUSTER_UDP_MCAST_RECV_BUF_SIZE = "cluster.udp.mcast_recv_buf_size";
    public static final String CLUSTER_UDP_MCAST_SEND_BUF_SIZE = "cluster.udp.mcast_send_buf_size";
    /**
     * The max bundle size defaults to "64000" for both UDP and TCP. The FRAG2 fragment size
     * defaults to "60000", 4000 below it.
     */
    public static final String CLUSTER_UDP_MAX_BUNDLE_SIZE = "cluster.udp.max_bundle_size";
    /**
     * The UDP and TCP thread pools share their defaults: enabled "true", min "2", max "8",
     * keep-alive "5000".
     */
    public static final String CLUSTER_UDP_THREAD_POOL_ENABLED = "cluster.udp.thread_pool_enabled";
    public static final String CLUSTER_UDP_THREAD_POOL_MIN_THREADS = "cluster.udp.thread_pool_min_threads";
    public static final String CLUSTER_UDP_THREAD_POOL_MAX_THREADS = "cluster.udp.thread_pool_max_threads";
    public static final String CLUSTER_UDP_THREAD_POOL_KEEP_ALIVE_TIME = "cluster.udp.thread_pool_keep_alive_time";
    /**
     * MERGE3 defaults are "10000" for the minimum and "30000" for the maximum, identical for UDP
     * and TCP. The defaults keep min below max.
     */
    public static final String CLUSTER_UDP_MERGE3_MIN_INTERVAL = "cluster.udp.merge3.min_interval";
    public static final String CLUSTER_UDP_MERGE3_MAX_INTERVAL = "cluster.udp.merge3.max_interval";
    /**
     * The FD_SOCK client bind port defaults to the string "0" and the number of tries to "3", the
     * same for TCP.
     */
    public static final String CLUSTER_UDP_FD_SOCK_CLIENT_BIND_PORT = "cluster.udp.fd_sock.client_bind_port";
    public static final String CLUSTER_UDP_FD_SOCK_NUM_TRIES = "cluster.udp.fd_sock.num_tries";
    public static final String CLUSTER_UDP_VERIFY_SUSPECT_TIMEOUT = "cluster.udp.verify_suspect.timeout";
    /**
     * Defaults for the CLUSTER_UDP_NACKACK2 keys: xmit interval "500", table rows "100", max
     * compaction time "30000", multicast xmit "false", discard delivered "true".
     */
    public static final String CLUSTER_UDP_NACKACK2_XMIT_INTERVAL = "cluster.udp.nackack2.xmit_interval";
    public static final String CLUSTER_UDP_NACKACK2_XMIT_TABLE_NUM_ROWS = "cluster.udp.nackack2.xmit_table_num_rows";
    public static final String CLUSTER_UDP_NACKACK2_XMIT_TABLE_MAX_COMPACTION_TIME = "cluster.udp.nackack2" +
            ".xmit_table_max_compaction_time";
    public static final String CLUSTER_UDP_NACKACK2_USE_MCAST_XMIT = "cluster.udp.nackack2.use_mcast_xmit";
    public static final String CLUSTER_UDP_NACKACK2_DISCARD_DELIVERED_MSGS = "cluster.udp.nackack2" +
            ".discard_delivered_msgs";
    public static final String CLUSTER_UDP_UNICAST3_XMIT_INTERVAL = "cluster.udp.unicast3.xmit_interval";
    public static final String CLUSTER_UDP_UNICAST3_XMIT_TABLE_NUM_ROWS = "cluster.udp.unicast3.xmit_table_num_rows";
    /**
     * The joined key is "cluster.udp.unicast3.xmit_table_msgs_per_row" with default "2000".
     * Combined with the "100" rows default, this gives 100 × 2000 = 200000.
     */
    public static final String CLUSTER_UDP_UNICAST3_XMIT_TABLE_MSGS_PER_ROW = "cluster.udp.unicast3" +
            ".xmit_table_msgs_per_row";
    /**
     * UNICAST3 max compaction time defaults to "60000", twice the NACKACK2 value. Connection
     * expiry timeout defaults to "0".
     */
    public static final String CLUSTER_UDP_UNICAST3_XMIT_TABLE_MAX_COMPACTION_TIME = "cluster.udp.unicast3" +
            ".xmit_table_max_compaction_time";
    public static final String CLUSTER_UDP_UNICAST3_CONN_EXPIRY_TIMEOUT = "cluster.udp.unicast3.conn_expiry_timeout";
    /**
     * STABLE defaults are stability delay "1000", desired average gossip "50000" and max bytes
     * "40000000", the same for TCP.
     */
    public static final String CLUSTER_UDP_STABLE_STABILITY_DELAY = "cluster.udp.stable.stability_delay";
    public static final String CLUSTER_UDP_STABLE_DESIRED_AVG_GOSSIP = "cluster.udp.stable.desired_avg_gossip";
    public static final String CLUSTER_UDP_STABLE_MAX_BYTES = "cluster.udp.stable.max_bytes";
    /**
     * The GMS print-local-address default is "false" and the join timeout default is "2000", for
     * both transports.
     */
    public static final String CLUSTER_UDP_GMS_PRINT_LOCAL_ADDR = "cluster.udp.gms.print_local_addr";
    public static final String CLUSTER_UDP_GMS_JOIN_TIMEOUT = "cluster.udp.gms.join_timeout";
    /**
     * UFC and MFC max credits both default to "20000000" with min threshold "0.4". With those
     * defaults, 0.4 × 20000000 = 8000000.
     */
    public static final String CLUSTER_UDP_UFC_MAX_CREDITS = "cluster.udp.ufc.max_credits";
    public static final String CLUSTER_UDP_UFC_MIN_THRESHOLD = "cluster.udp.ufc.min_threshold";
    public static final String CLUSTER_UDP_MFC_MAX_CREDITS = "cluster.udp.mfc.max_credits";
    public static final String CLUSTER_UDP_MFC_MIN_THRESHOLD = "cluster.udp.mfc.min_threshold";
    public static final String CLUSTER_UDP_FRAG2_FRAG_SIZE = "cluster.udp.frag2.frag_size";
    /**
     * The RSVP resend interval defaults to "2000" and the timeout to "10000".
     */
    public static final String CLUSTER_UDP_RSVP_RESEND_INTERVAL = "cluster.udp.rsvp.resend_interval";
    public static final String CLUSTER_UDP_RSVP_TIMEOUT = "cluster.udp.rsvp.timeout";

    // tcp
    public static final String CLUSTER_TCP_RECV_BUF_SIZE = "cluster.tcp.recv_buf_size";
    /**
     * The TCP group declares no UFC, RSVP or UNICAST3 keys. It adds a socket connect timeout
     * (default "300") and a client bind port switch (default "false") that the UDP group lacks.
     */
    public static final String CLUSTER_TCP_SEND_BUF_SIZE = "cluster.tcp.send_buf_size";
    public static final String CLUSTER_TCP_MAX_BUNDLE_SIZE = "cluster.tcp.max_bundle_size";
    public static final String CLUSTER_TCP_SOCK_CONN_TIMEOUT = "cluster.tcp.sock_conn_timeout";
    public static final String CLUSTER_TCP_THREAD_POOL_ENABLED = "cluster.tcp.thread_pool_enabled";
    public static final String CLUSTER_TCP_THREAD_POOL_MIN_THREADS = "cluster.tcp.thread_pool_min_threads";
    public static final String CLUSTER_TCP_THREAD_POOL_MAX_THREADS = "cluster.tcp.thread_pool_max_threads";
    public static final String CLUSTER_TCP_THREAD_POOL_KEEP_ALIVE_TIME = "cluster.tcp.thread_pool_keep_alive_time";
    public static final String CLUSTER_TCP_MERGE3_MIN_INTERVAL = "cluster.tcp.merge3.min_interval";
    public static final String CLUSTER_TCP_MERGE3_MAX_INTERVAL = "cluster.tcp.merge3.max_interval";
    public static final String CLUSTER_TCP_VERIFY_SUSPECT_TIMEOUT = "cluster.tcp.verify_suspect.timeout";
    public static final String CLUSTER_TCP_FD_SOCK_CLIENT_BIND_PORT = "cluster.tcp.fd_sock.client_bind_port";
    public static final String CLUSTER_TCP_FD_SOCK_NUM_TRIES = "cluster.tcp.fd_sock.num_tries";
    public static final String CLUSTER_TCP_NAKACK2_USE_MCAST_XMIT = "cluster.tcp.nakack2.use_mcast_xmit";
    public static final String CLUSTER_TCP_NAKACK2_DISCARD_DELIVERED_MSGS = "cluster.tcp.nakack2" +
            ".discard_delivered_msgs";
    public static final String CLUSTER_TCP_STABLE_STABILITY_DELAY = "cluster.tcp.stable.stability_delay";
    public static final String CLUSTER_TCP_STABLE_DESIRED_AVG_GOSSIP = "cluster.tcp.stable.desired_avg_gossip";
    public static final String CLUSTER_TCP_STABLE_MAX_BYTES = "cluster.tcp.stable.max_bytes";
    public static final String CLUSTER_TCP_GMS_PRINT_LOCAL_ADDR = "cluster.tcp.gms.print_local_addr";
    public static final String CLUSTER_TCP_GMS_JOIN_TIMEOUT = "cluster.tcp.gms.join_timeout";
    public static final String CLUSTER_TCP_MFC_MAX_CREDITS = "cluster.tcp.mfc.max_credits";
    public static final String CLUSTER_TCP_MFC_MIN_THRESHOLD = "cluster.tcp.mfc.min_threshold";
    public static final String CLUSTER_TCP_FRAG2_FRAG_SIZE = "cluster.tcp.frag2.frag_size";
    public static final String CLUSTER_TCP_CLIENT_BIND_PORT_ENABLED = "cluster.tcp.client_bind_port.enabled";

    /*
      System metrics/Metrics
     */

    public static final String SYSTEM_METRICS_ENABLED = "system.metrics.enabled";
    /**
     * The network and disk switches are the only defaults in this group that follow isWindows. The
     * process, memory, CPU and filesystem switches are always "true", and the cache timeout is
     * "10".
     */
    public static final String SYSTEM_METRICS_PROCESS_ENABLED = "system.metrics.process.enabled";
    public static final String SYSTEM_METRICS_MEMORY_ENABLED = "system.metrics.memory.enabled";
    public static final String SYSTEM_METRICS_NETWORK_ENABLED = "system.metrics.network.enabled";
    public static final String SYSTEM_METRICS_CPU_ENABLED = "system.metrics.cpu.enabled";
    public static final String SYSTEM_METRICS_DISK_ENABLED = "system.metrics.disk.enabled";
    public static final String SYSTEM_METRICS_FILESYSTEM_ENABLED = "system.metrics.filesystem.enabled";
    public static final String SYSTEM_METRICS_CACHE_TIMEOUT = "system.metrics.cache.timeout";

    /**
     * The JMX reporter defaults to "true".
     */
    public static final String METRICS_JMX_REPORTER_ENABLED = "metrics.jmx-reporter.enabled";

    /*
      MQTT 5
     */

    public static final String DISCONNECT_WITH_REASON_CODE = "disconnect_with_reason_code";
    /**
     * All four DISCONNECT and CONNACK reason code/string switches default to "true".
     */
    public static final String DISCONNECT_WITH_REASON_STRING = "disconnect_with_reason_string";

    public static final String CONNACK_WITH_REASON_CODE = "connack_with_reason_code";
    public static final String CONNACK_WITH_REASON_STRING = "connack_with_reason_string";

    /**
     * The user properties size max defaults to "5242880", which is 5 × 2^20.
     */
    public static final String USER_PROPERTIES_SIZE_MAX = "user_properties.size.max";

    /**
     * The hard limit default "209715200" is 200 × 2^20, and the soft limit default "52428800" is
     * 50 × 2^20. Hard is four times soft, but nothing here enforces that relation.
     */
    public static final String TOPIC_ALIAS_GLOBAL_MEMORY_HARD_LIMIT = "topic-alias.global-memory.hard-limit";
    public static final String TOPIC_ALIAS_GLOBAL_MEMORY_SOFT_LIMIT = "topic-alias.global-memory.soft-limit";

    public static final String LOG_CLIENT_REASON_STRING_ON_DISCONNECT = "log_client_reason_string_on_disconnect";
    /**
     * The statistics send interval defaults to "1440", which equals 24 × 60. Logging the client
     * reason string on disconnect defaults to "true".
     */
    public static final String STATISTICS_SEND_MINUTES = "statistics.send.minutes";

    /*
      Extensions
     */

    public static final String EXTENSION_TASK_QUEUE_EXECUTOR_COUNT = "extension.task-queue.executor-count";

    /**
     * The joined keys are "managed-extension.thread-pool.keep-alive.seconds" (default "30"),
     * "managed-extension-executor.thread-pool-size" (default cores) and
     * "managed-extension-executor.shutdown.timeout" (default "180").
     */
    public static final String MANAGED_EXTENSION_THREAD_POOL_KEEP_ALIVE_SECONDS = "managed-extension.thread-pool" +
            ".keep-alive.seconds";
    public static final String MANAGED_EXTENSION_EXECUTOR_THREAD_POOL_SIZE = "managed-extension-executor" +
            ".thread-pool-size";
    public static final String MANAGED_EXTENSION_EXECUTOR_SHUTDOWN_TIMEOUT = "managed-extension-executor.shutdown" +
            ".timeout";
    /**
     * The service rate limit defaults to "0". The consumer poll threshold defaults to "100" and
     * poll batches to "5".
     */
    public static final String EXTENSION_SERVICE_RATE_LIMIT = "extension-service-rate-limit";
    public static final String EXTENSION_CONSUMER_POLL_THRESHOLD = "extension.consumer.poll-threshold";
    public static final String EXTENSION_CONSUMER_POLL_BATCHES = "extension.consumer.poll-batches";
    /**
     * The default is coresTimesTwo, for example "16" on 8 processors. This matches the MQTT event
     * executor default.
     */
    public static final String EXTENSION_PLUGIN_CONSUMER_THREAD_COUNT = "extension.plugin-consumer.thread-count";
    /**
     * The cluster message max size defaults to "5242880" and the executor shutdown timeout to
     * "120".
     */
    public static final String EXTENSION_CLUSTER_MESSAGE_MAX_SIZE = "extension-cluster-message-max-size";
    public static final String EXTENSION_CLUSTER_MESSAGE_EXECUTOR_SHUTDOWN_TIMEOUT = "extension-cluster-message-executor.shutdown-timeout";

    /*
      Enterprise Extensions
     */

    public static final String ENTERPRISE_EXTENSION_TRIAL_MODE_TIMEOUT = "enterprise-extension.trial-mode.timeout";

    /*
      Authentication
     */

    public static final String AUTH_ALLOW_UNAUTHENTICATED_CONNECTIONS = "auth.allow-unauthenticated-connections";

    /*
      Dropped Messages
     */

    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_GROUP_METRIC_MAP_MAX_SIZE =
            "control-center.local.dropped.message.group.metric.map.max.size";
    /**
     * Group and client map max sizes both default to "100". The total map defaults to "360" with a
     * timestamp interval of "10000", the same pair of numbers as the dashboard plot defaults.
     */
    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_CLIENT_METRIC_MAP_MAX_SIZE =
            "control-center.local.dropped.message.client.metric.map.max.size";
    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_MAP_MAX_SIZE =
            "control-center.local.dropped.message.total.metric.map.max.size";
    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_TIMESTAMP_INTERVAL =
            "control-center.local.dropped.message.total.metric.timestamp.interval";
    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_WRITE_SCHEDULER_DELAY =
            "control-center.local.dropped.message.total.metric.write.scheduler.delay";
    /**
     * The initial clean delay default "345600000" is exactly 4 × the repeating clean delay default
     * "86400000". The write scheduler delay defaults to "5000".
     */
    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_METRIC_INITIAL_CLEAN_DELAY =
            "control-center.local.dropped.message.metric.initial.clean.delay";
    public static final String CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_METRIC_CLEAN_DELAY =
            "control-center.local.dropped.message.metric.clean.delay";

    /*
      Trace Recording
     */

    public static final String TRACE_RECORDING_EVENTLOOP_QUEUE_SIZE = "trace-recording.eventloop.queue.size";
    /**
     * Logging of payloads and of auth data both default to "false".
     */
    public static final String TRACE_RECORDING_LOG_PAYLOADS = "trace-recording.log.payloads";
    public static final String TRACE_RECORDING_LOG_AUTH_DATA = "trace-recording.log.auth-data";
    public static final String TRACE_RECORDING_FILE_SIZE = "trace-recording.file-size";
    /**
     * The chunk file size default "5754880" equals the file size default "5242880" plus 512000, so
     * a chunk may exceed a file by that margin. The disk space threshold default "104857600" is
     * 100 × 2^20.
     */
    public static final String TRACE_RECORDING_CHUNK_FILE_SIZE = "trace-recording.chunk.file-size";
    public static final String TRACE_RECORDING_DISK_SPACE_THRESHOLD = "trace-recording.disk-space.threshold";

    /*
      Download
     */

    public static final String DOWNLOAD_CLEAN_UP_DELAY = "download.clean-up.delay";

    /*
      Control Center License
     */

    public static final String CONTROL_CENTER_LICENSE_SUPPORT_EXPIRATION_THRESHOLD = "control-center.license" +
            ".support.expiration.threshold";
    /**
     * The joined keys are "control-center.license.expiration.threshold" and
     * "control-center.license.support.expiration.threshold", and both default to "30".
     */
    public static final String CONTROL_CENTER_LICENSE_EXPIRATION_THRESHOLD = "control-center.license.expiration" +
            ".threshold";

    /*
      SSL Native
     */

    public static final String SSL_NATIVE_OCSP_REQUEST_TIMEOUT = "ssl.native.ocsp.request.timeout";
    public static final String SSL_NATIVE_OCSP_REQUEST_NONCE = "ssl.native.ocsp.request.nonce";
    /**
     * The joined keys are "ssl.native.ocsp.request.max.retries.invalid" (default "120") and
     * "ssl.native.ocsp.request.retry.fail.interval" (default "15"). The request timeout defaults
     * to "30" and the nonce to "true".
     */
    public static final String SSL_NATIVE_OCSP_REQUEST_MAX_RETRIES_INVALID = "ssl.native.ocsp.request.max.retries" +
            ".invalid";
    public static final String SSL_NATIVE_OCSP_REQUEST_RETRY_FAIL_INTERVAL = "ssl.native.ocsp.request.retry.fail" +
            ".interval";

    /**
     * SHA-256 digest defaults to "false". The license check schedule defaults to "60".
     */
    public static final String SSL_NATIVE_OCSP_DIGEST_SHA256 = "ssl.native.ocsp.digest.sha256";

    /*
      Licensing
     */

    public static final String LICENSE_CHECK_SCHEDULE = "license.check.schedule";

    /*
      Data Backup
     */

    public static final String DATA_BACKUP_XML_MAX_FILE_SIZE = "data-backup.xml.max-file-size";
    /**
     * The XML max file size default "10485760" is 10 × 2^20, twice the collect-chunk default
     * "5242880". The backup disk space threshold default "1073741824" is 2^30.
     */
    public static final String DATA_BACKUP_COLLECT_CHUNK_MAX_FILE_SIZE = "data-backup.collect-chunk.max-file-size";
    public static final String DATA_BACKUP_DISK_SPACE_THRESHOLD = "data-backup.disk-space.threshold";

    /*
      Data Export
     */

    public static final String DATA_EXPORT_ZIP_BUFFER_SIZE = "data-export.zip-buffer.size";

    /*
      None Config Params
     */

    public static final Map<String, String> DEFAULTS;

    /* ===== Config Defaults ====== */

    static {
        // This block sits after the isWindows initializer, and Java runs static initializers in
        // textual order, so createDefaults reads the final platform flag. Moving this block above
        // the probe would make the network and disk metric defaults "true" even on Windows.
        DEFAULTS = createDefaults();
    }

    /**
     * Package-private so that tests in app.config can build a fresh map. Each call allocates a new
     * HashMap and rereads availableProcessors and isWindows, so the result can differ from
     * DEFAULTS only if the processor count differs at call time.
     */
    @VisibleForTesting
    static @NotNull Map<String, String> createDefaults() {
        // HashMap keeps no insertion order. A later put with an equal key string replaces the
        // earlier value, so if two constants ever share a string, the put further down in this
        // method wins.
        final Map<String, String> map = new HashMap<>();

        // number of available cores
        final String cores = Integer.toString(Runtime.getRuntime().availableProcessors());
        // Worked example: with 8 processors, cores is "8", coresTimesTwo is "16" and
        // coresTimesFour is "32". With 1 processor they are "1", "2" and "4". availableProcessors
        // is called separately for each of the three values.
        final String coresTimesTwo = Integer.toString(Runtime.getRuntime().availableProcessors() * 2);
        final String coresTimesFour = Integer.toString(Runtime.getRuntime().availableProcessors() * 4);

        // Decimal defaults such as "1.5", "2.0" and "0.4" sit in the same map as integers and
        // booleans. Only the reader of each key decides how its string is parsed.
        map.put(MQTT_CONNECTION_KEEP_ALIVE_FACTOR, "1.5");
        map.put(MQTT_ALLOW_DOLLAR_TOPICS, "false");
        map.put(MQTT_EVENT_EXECUTOR_THREAD_COUNT, coresTimesTwo);
        map.put(MQTT_INFLIGHT_MAX_WINDOW_SIZE, "50");

        map.put(PERSISTENCE_BUCKET_COUNT, "64");
        map.put(PERSISTENCE_SUBSCRIPTIONS_MAX_CHUNK_SIZE, "2000");
        map.put(PERSISTENCE_CLIENT_SESSIONS_MAX_CHUNK_SIZE, "2000");

        map.put(SINGLE_WRITER_THREAD_POOL_SIZE, coresTimesTwo);
        map.put(SINGLE_WRITER_CREDITS_PER_EXECUTION, "65");
        map.put(SINGLE_WRITER_CHECK_SCHEDULE, "500");

        map.put(CONNECT_THROTTLING_INFLIGHT_TO_QUEUE, "2.0");
        map.put(CONNECT_THROTTLING_FEEDBACK_TO_TIME_BETWEEN, "2.0");
        map.put(CONNECT_THROTTLING_TIMEOUT_FACTOR, "2.0");

        map.put(MESSAGE_ORDERING_QOS_ZERO, "true");
        map.put(DROP_MESSAGES_QOS_ZERO, "true");

        // Persistence shutdown grace period defaults to "2000", while shutdown timeout and startup
        // shutdown timeout both default to "300".
        map.put(PERSISTENCE_SHUTDOWN_GRACE_PERIOD, "2000");
        map.put(PERSISTENCE_SHUTDOWN_TIMEOUT, "300");
        map.put(PERSISTENCE_STARTUP_SHUTDOWN_TIMEOUT, "300");
        map.put(PERSISTENCE_STARTUP_THREAD_POOL_SIZE, coresTimesFour);

        map.put(XODUS_ENVIRONMENT_JMX, "false");
        map.put(XODUS_ENVIRONMENT_GC_TYPE, "DELETE");
        map.put(XODUS_ENVIRONMENT_GC_DELETION_DELAY, "60000");
        map.put(XODUS_ENVIRONMENT_GC_RUN_PERIOD, "30000");
        map.put(XODUS_ENVIRONMENT_GC_FILES_INTERVAL, "1");
        map.put(XODUS_ENVIRONMENT_GC_MIN_AGE, "2");
        map.put(XODUS_ENVIRONMENT_SYNC_PERIOD, "1000");
        map.put(XODUS_ENVIRONMENT_DURABLE_WRITES, "false");

        map.put(EVENT_LOOP_GROUP_SHUTDOWN_TIMEOUT, "360");
        map.put(MESSAGE_ID_PRODUCER_LOCK_SIZE, "8");

        map.put(CLUSTER_RETRY_INTERVAL_REPLICATION_FINISHED, "1000");
        map.put(CLUSTER_REQUEST_DEFAULT_TIMEOUT, "5000");
        map.put(CLUSTER_CONNECT_TIMEOUT, "10000");

        map.put(SSL_RELOAD_ENABLED, "true");
        map.put(SSL_RELOAD_INTERVAL, "10");
        map.put(SSL_NATIVE_ON_WINDOWS, "false");

        map.put(CLUSTER_THREAD_POOL_SIZE_MAXIMUM, "8");

        map.put(PERSISTENCE_CLOSE_RETRY_MAX_RETRIES, "500");
        map.put(PERSISTENCE_CLOSE_RETRY_INTERVAL, "100");
        map.put(PERSISTENCE_CLIENT_SESSION_EXECUTOR_SIZE, "1");
        map.put(PERSISTENCE_CLIENT_SESSION_EXECUTOR_TIMEOUT, "60");
        map.put(PERSISTENCE_CONNECTED_CLIENTS_TOPIC_TREE_REPLICATION_BATCH_SIZE, "10000");
        map.put(PERSISTENCE_CONNECTION_ATTRIBUTE_VALUE_MAX_SIZE, "10240");

        map.put(TOPIC_TREE_CLEANUP_CHUNK_SIZE, "10000");
        map.put(TOPIC_TREE_DISTRIBUTION_LEVEL, "3");
        map.put(PERSISTENCE_BATCHED_READ_COUNT, "100");
        map.put(PERSISTENCE_RETAINED_BATCHED_READ_COUNT, "163840");

        map.put(CLUSTER_PUBLISH_ID_CACHE_DURATION, "150");
        map.put(CLUSTER_PUBLISH_ID_CACHE_SIZE, "1000000");

        map.put(CLUSTER_MERGE_JOIN_LEAVE_LOG_INTERVAL, "10000");

        map.put(LWT_DELAY_CHECK_SCHEDULE, "1");

        // "static" selects the discovery mode described on CLUSTER_DISCOVERY. The extension
        // reload, init and callback timeouts still get defaults, so they resolve even when
        // extension discovery is not chosen.
        map.put(CLUSTER_DISCOVERY, "static");
        map.put(CLUSTER_DISCOVERY_EXTENSIONS_RELOAD_INTERVAL, "60");
        map.put(CLUSTER_DISCOVERY_EXTENSIONS_INIT_TIMEOUT, "120");
        map.put(CLUSTER_DISCOVERY_EXTENSIONS_CALLBACK_ADDED_TIMEOUT, "120");

        map.put(EXTENSION_PLUGIN_CONSUMER_THREAD_COUNT, coresTimesTwo);

        map.put(EXECUTOR_SAMPLING_RATE, "10");

        map.put(PAYLOAD_CACHE_DURATION, "10000");
        map.put(PAYLOAD_CACHE_SIZE, "10000");
        map.put(PAYLOAD_CACHE_CONCURRENCY_LEVEL, "16");
        map.put(PAYLOAD_PERSISTENCE_CLEANUP_SCHEDULE, "250");
        map.put(PAYLOAD_PERSISTENCE_CLEANUP_DELAY, "2000");
        map.put(PAYLOAD_PERSISTENCE_CLEANUP_THREADS, coresTimesTwo);
        map.put(PAYLOAD_PERSISTENCE_BUCKET_COUNT, "64");
        map.put(PAYLOAD_PERSISTENCE_VERIFY_REFERENCE_COUNT_PERIODICALLY, "false");
        map.put(PAYLOAD_PERSISTENCE_REFERENCE_COUNT_VERIFICATION_DELAY, "150");
        map.put(PAYLOAD_PERSISTENCE_SUSPECTED_CHECK_SCHEDULE, "3600");
        map.put(PAYLOAD_PERSISTENCE_LOG_STACKTRACE, "false");

        map.put(XODUS_LOG_CACHE_USE_NIO, "true");

        map.put(SHARED_SUBSCRIBER_CACHE_DURATION, "1000");
        map.put(SHARED_SUBSCRIBER_CACHE_SIZE, "10000");
        map.put(SHARED_SUBSCRIBER_CACHE_CONCURRENCY_LEVEL, cores);

        map.put(SHARED_SUBSCRIPTION_CACHE_DURATION, "1000");
        map.put(SHARED_SUBSCRIPTION_CACHE_SIZE, "10000");
        map.put(SHARED_SUBSCRIPTION_CACHE_CONCURRENCY_LEVEL, cores);

        map.put(CLEANUP_JOB_SCHEDULE, "4");
        map.put(CLEANUP_JOB_PARALLELISM, "1");
        map.put(TOMBSTONE_MAX_AGE, "18000");
        map.put(VECTOR_CLOCK_IGNORE_THRESHOLD, "14400");
        map.put(VECTOR_CLOCK_IGNORE_SCHEDULE, "360");
        map.put(OFFLINE_NODE_MAX_AGE, "18000");

        map.put(NETTY_EPOLL_ENABLED, "true");

        map.put(STARTUP_GC, "true");

        /*
          Control Center
         */

        map.put(CONTROL_CENTER_DEFAULT_DATA_STORE_ENABLED, "true");
        map.put(CONTROL_CENTER_DEFAULT_PORT, "8080");
        map.put(CONTROL_CENTER_DEFAULT_BIND_ADDRESS, "127.0.0.1");
        map.put(CONTROL_CENTER_PRODUCTION_MODE, "true");
        map.put(CONTROL_CENTER_LEGACY_PROPERTY_TO_STRING, "true");
        map.put(CONTROL_CENTER_CLOSE_IDLE_SESSIONS, "true");
        map.put(CONTROL_CENTER_IDLE_SESSION_TIMEOUT, "14400");
        map.put(CONTROL_CENTER_SECURE_SCHEME, "https");
        map.put(CONTROL_CENTER_SECURE_OUTPUT_BUFFER_SIZE, "32768");
        map.put(CONTROL_CENTER_SECURE_REQUEST_HEADER_SIZE, "8192");
        map.put(CONTROL_CENTER_SECURE_RESPONSE_HEADER_SIZE, "8192");
        map.put(CONTROL_CENTER_SECURE_SEND_SERVER_VERSION, "true");
        map.put(CONTROL_CENTER_SECURE_SEND_DATE_HEADER, "false");

        map.put(CONTROL_CENTER_DEFAULT_USER_NAME, "admin");
        // The password default is a fixed literal stored exactly as written; nothing in this
        // method derives or transforms it.
        map.put(CONTROL_CENTER_DEFAULT_USER_PASSWORD, "a68d23045829634737a59e501d4086f9444c95f379fb0208ba5ccb485eb7c0d1");

        map.put(CONTROL_CENTER_THREAD_POOL_SIZE_MAXIMUM, "2");
        map.put(CONTROL_CENTER_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");

        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_NAME, "control-center-clients-session-persistence");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_JMX, "false");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_TYPE, "delete");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_DELETION_DELAY, "60000");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_RUN_PERIOD, "30000");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_FILES_INTERVAL, "1");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_MIN_AGE, "2");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_SYNC_PERIOD, "1000");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENVIRONMENT_DURABLE_WRITES, "false");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_SIZE, "1024");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_THREAD_COUNT, "2");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_DIRECT_VALUE_MAX_SIZE, "512");

        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_GATHER_STATISTICS, "false");
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_MANAGEMENT, "false");
        // Kept as a string here, so the value above Integer.MAX_VALUE causes no problem until a
        // reader parses it.
        map.put(CONTROL_CENTER_CLIENTS_PERSISTENCE_MIN_DISK_SPACE, "2147483648");

        map.put(CONTROL_CENTER_DASHBOARD_METRICS_WRITE_DELAY, "5000");
        map.put(CONTROL_CENTER_DASHBOARD_ATTENTION_LOG_WRITE_DELAY, "5000");

        map.put(CONTROL_CENTER_DASHBOARD_TAB_PLOT_COUNT_MAX, "360");
        map.put(CONTROL_CENTER_DASHBOARD_TAB_PLOT_INTERVAL, "10000");

        map.put(CONTROL_CENTER_DASHBOARD_FULL_GRAPH_PLOT_COUNT_MAX, "360");
        map.put(CONTROL_CENTER_DASHBOARD_FULL_GRAPH_PLOT_INTERVAL, "10000");

        map.put(INFORMATION_STORES_SCHEDULER_READ_DELAY, "5000");

        /*
          Supervision
         */

        map.put(SUPERVISION_ENABLED, "true");
        map.put(SUPERVISION_SCHEDULER_DELAY, "1000");
        map.put(SUPERVISION_GLOBAL_TASKS_MAXIMUM, "50000");
        map.put(SUPERVISION_GLOBAL_TASKS_MINIMUM, "250");

        /*
          Throttling
         */

        map.put(PUBLISH_SERVICE_ADD_CREDITS_RATE, "200");
        map.put(INITIAL_CLIENT_CREDITS_PUBLISH, "50000");
        map.put(INITIAL_CLIENT_CREDITS_PER_TICK, "2000");
        map.put(PUBLISH_COST_DEFAULT, "5000");
        map.put(RETAINED_PUBLISH_FACTOR, "5");
        map.put(MOVING_AVERAGE_WINDOW_SIZE, "25");
        map.put(MOVING_AVERAGE_COUNT, "10000");
        map.put(RESET_AUTO_READ_CREDITS_DIVISOR, "1");
        // These two throttling factors are the only decimal strings in the throttling block. All
        // other throttling defaults there are integers.
        map.put(THROTTLED_CLIENTS_SIZE_FACTOR_GREATER_THAN, "2.0");
        map.put(THROTTLED_CLIENTS_SIZE_FACTOR_LESS_OR_EQUAL, "5.0");
        map.put(ADD_CREDITS_RANDOM_FACTOR_PERCENTAGE, "50");
        map.put(MINIMUM_AMOUNT_OF_CLIENTS_FOR_MATH_LOG_CALCULATION, "100");
        map.put(MIN_SUBSCRIBER_COUNT_FACTOR, "10");
        map.put(RECEIVE_BYTE_BUFFER_SIZE, "1536");

        /*
          Cluster config
         */

        // debug
        map.put(CLUSTER_DEBUG_ENABLED, "false");

        // udp
        map.put(CLUSTER_UDP_IP_TTL, "4");
        map.put(CLUSTER_UDP_TOS, "8");
        map.put(CLUSTER_UDP_UCAST_RECV_BUF_SIZE, "5000000");
        map.put(CLUSTER_UDP_UCAST_SEND_BUF_SIZE, "5000000");
        map.put(CLUSTER_UDP_MCAST_RECV_BUF_SIZE, "5000000");
        map.put(CLUSTER_UDP_MCAST_SEND_BUF_SIZE, "5000000");
        map.put(CLUSTER_UDP_MAX_BUNDLE_SIZE, "64000");
        map.put(CLUSTER_UDP_THREAD_POOL_ENABLED, "true");
        map.put(CLUSTER_UDP_THREAD_POOL_MIN_THREADS, "2");
        map.put(CLUSTER_UDP_THREAD_POOL_MAX_THREADS, "8");
        map.put(CLUSTER_UDP_THREAD_POOL_KEEP_ALIVE_TIME, "5000");
        map.put(CLUSTER_UDP_MERGE3_MIN_INTERVAL, "10000");
        map.put(CLUSTER_UDP_MERGE3_MAX_INTERVAL, "30000");
        map.put(CLUSTER_UDP_FD_SOCK_CLIENT_BIND_PORT, "0");
        map.put(CLUSTER_UDP_FD_SOCK_NUM_TRIES, "3");
        map.put(CLUSTER_UDP_VERIFY_SUSPECT_TIMEOUT, "1500");
        map.put(CLUSTER_UDP_NACKACK2_XMIT_INTERVAL, "500");
        map.put(CLUSTER_UDP_NACKACK2_XMIT_TABLE_NUM_ROWS, "100");
        map.put(CLUSTER_UDP_NACKACK2_XMIT_TABLE_MAX_COMPACTION_TIME, "30000");
        map.put(CLUSTER_UDP_NACKACK2_USE_MCAST_XMIT, "false");
        map.put(CLUSTER_UDP_NACKACK2_DISCARD_DELIVERED_MSGS, "true");
        map.put(CLUSTER_UDP_UNICAST3_XMIT_INTERVAL, "500");
        map.put(CLUSTER_UDP_UNICAST3_XMIT_TABLE_NUM_ROWS, "100");
        map.put(CLUSTER_UDP_UNICAST3_XMIT_TABLE_MSGS_PER_ROW, "2000");
        map.put(CLUSTER_UDP_UNICAST3_XMIT_TABLE_MAX_COMPACTION_TIME, "60000");
        map.put(CLUSTER_UDP_UNICAST3_CONN_EXPIRY_TIMEOUT, "0");
        map.put(CLUSTER_UDP_STABLE_STABILITY_DELAY, "1000");
        map.put(CLUSTER_UDP_STABLE_DESIRED_AVG_GOSSIP, "50000");
        map.put(CLUSTER_UDP_STABLE_MAX_BYTES, "40000000");
        map.put(CLUSTER_UDP_GMS_PRINT_LOCAL_ADDR, "false");
        map.put(CLUSTER_UDP_GMS_JOIN_TIMEOUT, "2000");
        map.put(CLUSTER_UDP_UFC_MAX_CREDITS, "20000000");
        map.put(CLUSTER_UDP_UFC_MIN_THRESHOLD, "0.4");
        map.put(CLUSTER_UDP_MFC_MAX_CREDITS, "20000000");
        map.put(CLUSTER_UDP_MFC_MIN_THRESHOLD, "0.4");
        map.put(CLUSTER_UDP_FRAG2_FRAG_SIZE, "60000");
        map.put(CLUSTER_UDP_RSVP_RESEND_INTERVAL, "2000");
        map.put(CLUSTER_UDP_RSVP_TIMEOUT, "10000");

        // tcp
        map.put(CLUSTER_TCP_RECV_BUF_SIZE, "50000000");
        map.put(CLUSTER_TCP_SEND_BUF_SIZE, "50000000");
        map.put(CLUSTER_TCP_MAX_BUNDLE_SIZE, "64000");
        map.put(CLUSTER_TCP_SOCK_CONN_TIMEOUT, "300");
        map.put(CLUSTER_TCP_THREAD_POOL_ENABLED, "true");
        map.put(CLUSTER_TCP_THREAD_POOL_MIN_THREADS, "2");
        map.put(CLUSTER_TCP_THREAD_POOL_MAX_THREADS, "8");
        map.put(CLUSTER_TCP_THREAD_POOL_KEEP_ALIVE_TIME, "5000");
        map.put(CLUSTER_TCP_MERGE3_MIN_INTERVAL, "10000");
        map.put(CLUSTER_TCP_MERGE3_MAX_INTERVAL, "30000");
        map.put(CLUSTER_TCP_VERIFY_SUSPECT_TIMEOUT, "1500");
        map.put(CLUSTER_TCP_FD_SOCK_CLIENT_BIND_PORT, "0");
        map.put(CLUSTER_TCP_FD_SOCK_NUM_TRIES, "3");
        map.put(CLUSTER_TCP_NAKACK2_USE_MCAST_XMIT, "false");
        map.put(CLUSTER_TCP_NAKACK2_DISCARD_DELIVERED_MSGS, "true");
        map.put(CLUSTER_TCP_STABLE_STABILITY_DELAY, "1000");
        map.put(CLUSTER_TCP_STABLE_DESIRED_AVG_GOSSIP, "50000");
        map.put(CLUSTER_TCP_STABLE_MAX_BYTES, "40000000");
        map.put(CLUSTER_TCP_GMS_PRINT_LOCAL_ADDR, "false");
        map.put(CLUSTER_TCP_GMS_JOIN_TIMEOUT, "2000");
        map.put(CLUSTER_TCP_MFC_MAX_CREDITS, "20000000");
        map.put(CLUSTER_TCP_MFC_MIN_THRESHOLD, "0.4");
        map.put(CLUSTER_TCP_FRAG2_FRAG_SIZE, "60000");
        map.put(CLUSTER_TCP_CLIENT_BIND_PORT_ENABLED, "false");

        /*
          System metrics/Metrics
         */

        map.put(SYSTEM_METRICS_ENABLED, "true");
        map.put(SYSTEM_METRICS_PROCESS_ENABLED, "true");
        map.put(SYSTEM_METRICS_MEMORY_ENABLED, "true");
        // On Windows, isWindows is true, so both network and disk metrics default to "false".
        // Elsewhere, or if the probe threw, both default to "true".
        map.put(SYSTEM_METRICS_NETWORK_ENABLED, isWindows ? "false" : "true");
        map.put(SYSTEM_METRICS_DISK_ENABLED, isWindows ? "false" : "true");
        map.put(SYSTEM_METRICS_CPU_ENABLED, "true");
        map.put(SYSTEM_METRICS_FILESYSTEM_ENABLED, "true");
        map.put(SYSTEM_METRICS_CACHE_TIMEOUT, "10");
        map.put(METRICS_JMX_REPORTER_ENABLED, "true");

        // MQTT 5
        map.put(DISCONNECT_WITH_REASON_CODE, "true");
        map.put(DISCONNECT_WITH_REASON_STRING, "true");
        map.put(CONNACK_WITH_REASON_CODE, "true");
        map.put(CONNACK_WITH_REASON_STRING, "true");
        map.put(USER_PROPERTIES_SIZE_MAX, "5242880");
        map.put(TOPIC_ALIAS_GLOBAL_MEMORY_HARD_LIMIT, "209715200");
        map.put(TOPIC_ALIAS_GLOBAL_MEMORY_SOFT_LIMIT, "52428800");

        // Limitations (msg. delivery transmission mode)
        map.put(QOS0_MEMORY_HARD_LIMIT_DIVISOR, "4");
        map.put(QOS0_MEMORY_LIMIT_PER_CLIENT, "5242880");
        map.put(QOS0_NOT_WRITABLE_QUEUE_SIZE, "1000");
        map.put(PUBLISH_POLL_BATCH_SIZE, "50");
        map.put(PUBLISH_POLL_BATCH_BYTE_SIZE, "5242880");

        // shared subscriptions
        map.put(SHARED_SUBSCRIPTION_SHARDS, "100");

        // publish-acknowledge
        map.put(ACKNOWLEDGE_AFTER_STORING_IN_PERSISTENCE, "true");
        map.put(ACKNOWLEDGE_AFTER_REPLICATION, "false");

        // retained
        map.put(RETAINED_QUEUE_SIZE, "100000");
        map.put(PERSISTENCE_RETAINED_MESSAGE_GET_RETRY_DELAY, "100");

        // statistics
        map.put(STATISTICS_SEND_MINUTES, "1440");

        // reason string log
        map.put(LOG_CLIENT_REASON_STRING_ON_DISCONNECT, "true");

        // Extension
        map.put(EXTENSION_TASK_QUEUE_EXECUTOR_COUNT, cores);
        map.put(MANAGED_EXTENSION_EXECUTOR_THREAD_POOL_SIZE, cores);
        map.put(MANAGED_EXTENSION_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");
        map.put(MANAGED_EXTENSION_EXECUTOR_SHUTDOWN_TIMEOUT, "180");

        // Authentication
        map.put(AUTH_ALLOW_UNAUTHENTICATED_CONNECTIONS, "false");

        // Transport (net) configuration
        map.put(LISTENER_SOCKET_RECEIVE_BUFFER_SIZE, "-1");
        // Matches the receive buffer default of "-1". Both listener buffer defaults are strings
        // that a reader must handle as negative numbers.
        map.put(LISTENER_SOCKET_SEND_BUFFER_SIZE, "-1");
        map.put(LISTENER_CLIENT_WRITE_BUFFER_HIGH_THRESHOLD, "65536");
        map.put(LISTENER_CLIENT_WRITE_BUFFER_LOW_THRESHOLD, "32768");
        map.put(OUTGOING_BANDWIDTH_THROTTLING_DEFAULT, "0");

        // Publish flags
        map.put(PUBLISH_EXPIRE_INFLIGHT_MESSAGES, "false");
        map.put(PUBLISH_EXPIRE_INFLIGHT_PUBREL, "false");

        // Extensions
        map.put(EXTENSION_SERVICE_RATE_LIMIT, "0");
        map.put(EXTENSION_CONSUMER_POLL_THRESHOLD, "100");
        map.put(EXTENSION_CONSUMER_POLL_BATCHES, "5");

        // Dropped Messages
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_GROUP_METRIC_MAP_MAX_SIZE, "100");
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_CLIENT_METRIC_MAP_MAX_SIZE, "100");
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_MAP_MAX_SIZE, "360");
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_TIMESTAMP_INTERVAL, "10000");
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_WRITE_SCHEDULER_DELAY, "5000");
        // In milliseconds-free terms: 86400000 × 4 = 345600000, so the first clean waits four
        // times as long as each later one.
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_METRIC_INITIAL_CLEAN_DELAY, "345600000");
        map.put(CONTROL_CENTER_LOCAL_DROPPED_MESSAGE_METRIC_CLEAN_DELAY, "86400000");

        // Trace Recording
        map.put(TRACE_RECORDING_EVENTLOOP_QUEUE_SIZE, "10000");
        map.put(TRACE_RECORDING_LOG_PAYLOADS, "false");
        map.put(TRACE_RECORDING_LOG_AUTH_DATA, "false");
        map.put(TRACE_RECORDING_FILE_SIZE, "5242880");
        map.put(TRACE_RECORDING_CHUNK_FILE_SIZE, "5754880");
        map.put(TRACE_RECORDING_DISK_SPACE_THRESHOLD, "104857600");

        // Download
        map.put(DOWNLOAD_CLEAN_UP_DELAY, "7200");

        // Control Center License
        map.put(CONTROL_CENTER_LICENSE_EXPIRATION_THRESHOLD, "30");
        map.put(CONTROL_CENTER_LICENSE_SUPPORT_EXPIRATION_THRESHOLD, "30");

        // SSL Native
        map.put(SSL_NATIVE_OCSP_REQUEST_TIMEOUT, "30");
        map.put(SSL_NATIVE_OCSP_REQUEST_NONCE, "true");
        map.put(SSL_NATIVE_OCSP_REQUEST_MAX_RETRIES_INVALID, "120");
        map.put(SSL_NATIVE_OCSP_REQUEST_RETRY_FAIL_INTERVAL, "15");
        map.put(SSL_NATIVE_OCSP_DIGEST_SHA256, "false");

        // Licensing
        map.put(LICENSE_CHECK_SCHEDULE, "60");

        // Extension cluster message
        map.put(EXTENSION_CLUSTER_MESSAGE_MAX_SIZE, "5242880");
        map.put(EXTENSION_CLUSTER_MESSAGE_EXECUTOR_SHUTDOWN_TIMEOUT, "120");

        // Enterprise Extensions
        map.put(ENTERPRISE_EXTENSION_TRIAL_MODE_TIMEOUT, "18000");

        // Data backup
        map.put(DATA_BACKUP_XML_MAX_FILE_SIZE, "10485760");
        map.put(DATA_BACKUP_COLLECT_CHUNK_MAX_FILE_SIZE, "5242880");
        map.put(DATA_BACKUP_DISK_SPACE_THRESHOLD, "1073741824");

        // Data Export
        map.put(DATA_EXPORT_ZIP_BUFFER_SIZE, "1048576");

        // The map is returned as built, so DEFAULTS holds this HashMap itself, not a read-only
        // wrapper. The last entry put before this line is the data export zip buffer size,
        // defaulting to "1048576" (2^20).
        return map;
    }

}
