package app.binding;

import annotations.ThreadSafe;

import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Striped;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.config.ConfigReader;
import util.AttributeKeys;
import subscription.Subscription;
import subscriber.QosCalculator;
import subscriber.Subscriber;
import registry.SubscriberRegistry;
import io.netty.channel.Channel;
import metrics.CacheMetrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
@ThreadSafe
public class SharedSubscriptionManager {
    private static final Logger log = LoggerFactory.getLogger(SharedSubscriptionManager.class);

    public static final String SEPARATOR = "\u0000";
    private static final String SHARE_PREFIX = "$share/";
    private static final Pattern SHARED_PATTERN = Pattern.compile("\\$share(/(.*?)/(.*))");
    private static final int SHARED_PART_INDEX = 2;
    private static final int SUBSCRIPTION_PART_INDEX = 3;
    private final ConfigReader config;
    private final MetricRegistry metrics;
    private final SubscriberRegistry registry;
    private final SubscriptionStore subscriptionStore;
    private Cache<String, ListenableFuture<ImmutableSet<Subscriber>>> subscriberCache;
    private Cache<String, ListenableFuture<ImmutableSet<Subscription>>> subscriptionCache;
    private final Striped<Lock> locks = Striped.lock(Runtime.getRuntime().availableProcessors() * 4);
    private final AtomicLong sequence = new AtomicLong();

    public static class SharedFilter {
        private final String filter;
        private final String group;

        public SharedFilter(@annotations.NotNull final String filter, @annotations.NotNull final String group) {
            this.filter = filter;
            this.group = group;
        }

        @annotations.NotNull
        public String getFilter() {
            return filter;
        }

        @annotations.NotNull
        public String getGroup() {
            return group;
        }
    }

    @Inject
    public SharedSubscriptionManager(
            final @annotations.NotNull ConfigReader config,
            final @annotations.NotNull MetricRegistry metrics,
            final @annotations.NotNull SubscriberRegistry registry,
            final @annotations.NotNull SubscriptionStore subscriptionStore) {
        this.config = config;
        this.metrics = metrics;
        this.registry = registry;
        this.subscriptionStore = subscriptionStore;
    }

    public static Matcher matchSharedFilter(@annotations.NotNull final String sharedTopic) {
        return SHARED_PATTERN.matcher(sharedTopic);
    }

    @PostConstruct
    void initCaches() {
        subscriberCache = CacheBuilder.newBuilder()
                .expireAfterWrite(config.getInt("shared_subscriber_cache.duration"), TimeUnit.MILLISECONDS)
                .concurrencyLevel(config.getInt("shared_subscriber_cache.concurrency_level"))
                .maximumSize(config.getInt("shared_subscriber_cache.size"))
                .recordStats()
                .build();

        subscriptionCache = CacheBuilder.newBuilder()
                .expireAfterWrite(config.getInt("shared_subscription_cache.duration"), TimeUnit.MILLISECONDS)
                .concurrencyLevel(config.getInt("shared_subscription_cache.concurrency_level"))
                .maximumSize(config.getInt("shared_subscription_cache.size"))
                .recordStats()
                .build();

        metrics.registerAll(CacheMetrics.of(subscriberCache, "shared-subscriber"));
        metrics.registerAll(CacheMetrics.of(subscriptionCache, "shared-subscription"));
    }

    @annotations.Nullable
    public SharedFilter parseSharedFilter(@annotations.NotNull final String sharedTopic) {
        final Matcher matcher = matchSharedFilter(sharedTopic);
        if (matcher.matches()) {
            final String group = matcher.group(SHARED_PART_INDEX);
            final String filter = matcher.group(SUBSCRIPTION_PART_INDEX);
            return new SharedFilter(filter, group);
        } else {
            return null;
        }
    }

    /**
     * Resolve the subscription into a ResolvedSharedSubscription object, based on incoming subscription
     * request packet.
     * @param subscription subscription request packet
     * @return ResolvedSharedSubscription containing actual topic name and share name.
     */

    @annotations.NotNull
    public ResolvedSharedSubscription resolveSharedSubscription(@annotations.NotNull final Subscription subscription) {
        final SharedFilter sharedFilter = parseSharedFilter(subscription.getTopic());
        if (sharedFilter == null) {
            return new ResolvedSharedSubscription(subscription,
                    QosCalculator.calculate(false, subscription.isRetainAsPublished(), subscription.isNoLocal()),
                    null);
        } else {
            return new ResolvedSharedSubscription(
                    new Subscription(sharedFilter.getFilter(),
                            subscription.getQos(),
                            subscription.isNoLocal(),
                            subscription.isRetainAsPublished(),
                            subscription.getRetainHandling(),
                            subscription.getSubscriptionIdentifier()),
                    QosCalculator.calculate(true, subscription.isRetainAsPublished(), subscription.isNoLocal()),
                    sharedFilter.getGroup());
        }
    }

    @annotations.NotNull
    public ListenableFuture<ImmutableSet<Subscriber>> getSubscribers(final @annotations.NotNull String sharedSubscription) {
        try {
            return subscriberCache.get(sharedSubscription, () -> {
                final SharedFilter sharedFilter = splitSharedFilter(sharedSubscription);
                return registry.getSharedSubscribers(sharedFilter.getGroup(), sharedFilter.getFilter());
            });
        } catch (ExecutionException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @annotations.NotNull
    public String stripShardSuffix(final @annotations.NotNull String key) {
        final int index = key.lastIndexOf(SEPARATOR);
        if (index < 0) {
            return key;
        } else {
            return key.substring(0, index);
        }
    }

    @annotations.NotNull
    public ListenableFuture<ImmutableSet<Subscription>> getSubscriptionsFor(final @annotations.NotNull String sharedSubscription) {
        try {
            return subscriptionCache.get(sharedSubscription,
                    () -> subscriptionStore.getSubscriptions(sharedSubscription));
        } catch (ExecutionException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @annotations.NotNull
    public static SharedFilter splitSharedFilter(@annotations.NotNull final String sharedSubscription) {
        final int ix = sharedSubscription.indexOf("/");
        if (ix == -1) {
            throw new IllegalArgumentException(sharedSubscription + " is not a shared subscription");
        }
        final String group = sharedSubscription.substring(0, ix);
        final String filter = sharedSubscription.substring(ix + 1);
        return new SharedFilter(filter, group);
    }

    public void invalidateSubscribers(final @annotations.NotNull String sharedSubscription) {
        subscriberCache.invalidate(sharedSubscription);
    }

    public void invalidateSubscriptions(final @annotations.NotNull String sharedSubscription) {
        subscriptionCache.invalidate(sharedSubscription);
    }

    @annotations.NotNull
    public String stripSharePrefix(final @annotations.NotNull String topic) {
        if (topic.startsWith(SHARE_PREFIX)) {
            return topic.substring(SHARE_PREFIX.length());
        } else {
            return topic;
        }
    }

    @annotations.NotNull
    public SubscriberToken registerSubscriber(final @annotations.NotNull Channel channel,
                                              final @annotations.NotNull String sharedSubscription,
                                              final @annotations.NotNull String key) {
        final Lock lock = locks.get(channel);
        lock.lock();
        try {
            Map<String, Long> subscriberMap = channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).get();
            if (subscriberMap == null) {
                subscriberMap = new HashMap<>();
                channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).set(subscriberMap);
            }
            final SubscriberToken token = new SubscriberToken(key, sequence.getAndIncrement());
            subscriberMap.put(token.getKey(), token.getSequence());
            return token;
        } finally {
            lock.unlock();
        }
    }

    public void unregisterSubscriber(final @annotations.NotNull Channel channel,
                                     final @annotations.NotNull String sharedSubscription,
                                     final @annotations.NotNull SubscriberToken token) {
        final Lock lock = locks.get(channel);
        lock.lock();
        try {
            final Map<String, Long> subscriberMap = channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).get();
            if (subscriberMap == null) {
                return;
            }
            final Long storedSeq = subscriberMap.get(token.getKey());
            if (storedSeq == null) {
                // ignore
            } else if (storedSeq <= token.getSequence()) {
                subscriberMap.remove(token.getKey());
            }
            if (subscriberMap.isEmpty()) {
                channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).set(null);
            }
        } finally {
            lock.unlock();
        }
    }

    public void clearSubscribers(final @annotations.NotNull Channel channel,
                                 final @annotations.NotNull String sharedSubscription) {
        final Lock lock = locks.get(channel);
        lock.lock();
        try {
            channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).set(null);
        } finally {
            lock.unlock();
        }
    }

    @annotations.Nullable
    public SubscriberToken pickSubscriber(final @annotations.NotNull Channel channel,
                                          final @annotations.NotNull String sharedSubscription) {
        final Lock lock = locks.get(channel);
        lock.lock();
        try {
            final Map<String, Long> subscriberMap = channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).get();
            if (subscriberMap == null || subscriberMap.isEmpty()) {
                return null;
            }
            final int index = ThreadLocalRandom.current().nextInt(subscriberMap.size());
            final Iterator<Map.Entry<String, Long>> iter = subscriberMap.entrySet().iterator();
            SubscriberToken token = null;
            for (int i = 0; i <= index; i++) {
                Map.Entry<String, Long> e = iter.next();
                token = new SubscriberToken(e.getKey(), e.getValue());
            }
            return token;
        } finally {
            lock.unlock();
        }
    }

    @annotations.NotNull
    public ListenableFuture<Void> loadChannelSubscriptions(final @annotations.NotNull Channel channel,
                                                           final @annotations.NotNull String sharedSubscription) {
        final int shards = config.getInt("shared-subscription.shards");
        ListenableFuture<ImmutableSet<Subscription>> future = getSubscriptionsFor(sharedSubscription);
        final SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(final ImmutableSet<Subscription> subscriptions) {
                final Lock lock = locks.get(channel);
                lock.lock();
                try {
                    final Map<String, Long> subscriberMap = new HashMap<>();
                    for (Subscription subscription : subscriptions) {
                        final String topic = stripSharePrefix(subscription.getTopic());
                        for (int i = 0; i < shards; ++i) {
                            subscriberMap.put(topic + SEPARATOR + i, sequence.getAndIncrement());
                        }
                        subscriberMap.put(topic, sequence.getAndIncrement());
                    }
                    channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).set(subscriberMap);
                    result.set(null);
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onFailure(final @annotations.NotNull Throwable t) {
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    @annotations.NotNull
    public void addShardedKeys(final @annotations.NotNull Channel channel,
                               final @annotations.NotNull String sharedSubscription,
                               final @annotations.NotNull String key) {
        final int shards = config.getInt("shared-subscription.shards");
        final Lock lock = locks.get(channel);
        lock.lock();
        try {
            Map<String, Long> subscriberMap = channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).get();
            if (subscriberMap == null) {
                subscriberMap = new HashMap<>();
                channel.attr(AttributeKeys.SHARED_SUBSCRIPTIONS).set(subscriberMap);
            }
            for (int i = 0; i < shards; ++i) {
                subscriberMap.put(key + SEPARATOR + i, sequence.getAndIncrement());
            }
            subscriberMap.put(key, sequence.getAndIncrement());
        } finally {
            lock.unlock();
        }
    }
}
