package tree;

import annotations.NotNull;
import annotations.Nullable;
import annotations.ThreadSafe;
import common.AttributeScope;
import items.PublishItem;
import items.SubscriptionItem;
import subscription.Subscription;
import topictree.SegmentKeys;

import com.codahale.metrics.Counter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The topic tree held in memory: subscriptions per topic filter, each filter under its segment key.
 * All methods lock the tree.
 */
@ThreadSafe
public class SubscriptionTreeImpl implements SubscriptionTree {

    private static final String SEPARATOR = "\u0000";

    /**
     * filter -> (subscriber + separator + share name) -> item
     */
    private final Map<String, Map<String, SubscriptionItem>> filters;
    private final Set<String> cleanupPending = new LinkedHashSet<>();
    private final Set<String> cleanupRunning = new HashSet<>();
    @NotNull
    private final Counter subscriptionMetric;
    @NotNull
    private final Counter topicMetric;
    private final int distributionLevel;

    public SubscriptionTreeImpl(final int initialCapacity,
                                final int concurrencyLevel,
                                @NotNull final Counter subscriptionMetric,
                                @NotNull final Counter topicMetric,
                                final int distributionLevel) {
        this.filters = new HashMap<>(initialCapacity);
        this.subscriptionMetric = subscriptionMetric;
        this.topicMetric = topicMetric;
        this.distributionLevel = distributionLevel;
    }

    @Override
    public synchronized boolean add(@NotNull final String subscriber, @NotNull final Subscription subscription,
                                    final byte qos, @Nullable final String shareName) {
        return addItem(new SubscriptionItem(subscriber, subscription.getTopic(), qos, shareName));
    }

    private boolean addItem(@NotNull final SubscriptionItem item) {
        Map<String, SubscriptionItem> entries = filters.get(item.getTopic());
        if (entries == null) {
            entries = new HashMap<>();
            filters.put(item.getTopic(), entries);
            topicMetric.inc();
        }
        final SubscriptionItem before = entries.put(entryKey(item.getSubscriber(), item.getShareName()), item);
        if (before == null) {
            subscriptionMetric.inc();
        }
        return before == null;
    }

    @Override
    public synchronized void remove(@NotNull final String subscriber, @NotNull final String topic,
                                    @Nullable final String shareName) {
        final Map<String, SubscriptionItem> entries = filters.get(topic);
        if (entries == null) {
            return;
        }
        if (entries.remove(entryKey(subscriber, shareName)) != null) {
            subscriptionMetric.dec();
        }
        if (entries.isEmpty()) {
            filters.remove(topic);
            topicMetric.dec();
        }
    }

    @NotNull
    @Override
    public synchronized ImmutableSet<PublishItem> matchTopic(@NotNull final String topic, final boolean segmentsOnly) {
        final List<SubscriptionItem> matches = new ArrayList<>();
        for (final Map.Entry<String, Map<String, SubscriptionItem>> entry : filters.entrySet()) {
            if (segmentsOnly && isOnEveryNode(entry.getKey())) {
                continue;
            }
            if (matches(entry.getKey(), topic)) {
                matches.addAll(entry.getValue().values());
            }
        }
        return toPublishItems(matches);
    }

    @NotNull
    @Override
    public synchronized ImmutableSet<PublishItem> getTopicEntries(@NotNull final String topic) {
        final List<SubscriptionItem> matches = new ArrayList<>();
        for (final Map.Entry<String, Map<String, SubscriptionItem>> entry : filters.entrySet()) {
            if (isOnEveryNode(entry.getKey()) && matches(entry.getKey(), topic)) {
                matches.addAll(entry.getValue().values());
            }
        }
        return toPublishItems(matches);
    }

    @NotNull
    @Override
    public synchronized Set<PublishItem> getSubscriptionsForTopic(@NotNull final String topic) {
        final Map<String, SubscriptionItem> entries = filters.get(topic);
        if (entries == null) {
            return ImmutableSet.of();
        }
        return toPublishItems(entries.values());
    }

    @NotNull
    @Override
    public synchronized ImmutableSet<SubscriptionItem> getSubscriptions(@NotNull final String subscriber,
                                                                        @NotNull final String topic) {
        final Map<String, SubscriptionItem> entries = filters.get(topic);
        if (entries == null) {
            return ImmutableSet.of();
        }
        final ImmutableSet.Builder<SubscriptionItem> result = ImmutableSet.builder();
        for (final SubscriptionItem item : entries.values()) {
            if (item.getSubscriber().equals(subscriber)) {
                result.add(item);
            }
        }
        return result.build();
    }

    @Nullable
    @Override
    public synchronized PublishItem findSubscription(@NotNull final String subscriber, @NotNull final String topic) {
        final Map<String, SubscriptionItem> entries = filters.get(topic);
        if (entries == null) {
            return null;
        }
        final SubscriptionItem item = entries.get(entryKey(subscriber, null));
        if (item == null) {
            return null;
        }
        return new PublishItem(topic, List.of(subscriber), item.getQos(), true);
    }

    @NotNull
    @Override
    public ImmutableSet<String> findSubscribers(@NotNull final String topic, @NotNull final ItemFilter filter) {
        return findSubscribers(topic, filter, true);
    }

    @NotNull
    @Override
    public synchronized ImmutableSet<String> findSubscribers(@NotNull final String topic, @NotNull final ItemFilter filter,
                                                             final boolean matchWildcards) {
        final ImmutableSet.Builder<String> result = ImmutableSet.builder();
        for (final Map.Entry<String, Map<String, SubscriptionItem>> entry : filters.entrySet()) {
            final boolean hit = matchWildcards ? matches(entry.getKey(), topic) : entry.getKey().equals(topic);
            if (!hit) {
                continue;
            }
            for (final SubscriptionItem item : entry.getValue().values()) {
                if (filter.checkItem(item)) {
                    result.add(item.getSubscriber());
                }
            }
        }
        return result.build();
    }

    /**
     * The segment's children map each topic filter to its subscription items.
     */
    @Override
    public synchronized void addSegment(@NotNull final TopicSegment segment, @NotNull final String bucket) {
        for (final Object items : segment.getChildren().values()) {
            for (final Object item : (Collection<?>) items) {
                addItem((SubscriptionItem) item);
            }
        }
    }

    @NotNull
    @Override
    public synchronized ImmutableSet<TopicSegment> matchSegments(@NotNull final AttributeScope filter) {
        final Map<String, Map<String, ImmutableSet<SubscriptionItem>>> segments = new TreeMap<>();
        for (final Map.Entry<String, Map<String, SubscriptionItem>> entry : filters.entrySet()) {
            final String key = SegmentKeys.segmentKeyOf(entry.getKey(), distributionLevel);
            if (inScope(filter, key)) {
                segments.computeIfAbsent(key, k -> new TreeMap<>())
                        .put(entry.getKey(), ImmutableSet.copyOf(entry.getValue().values()));
            }
        }
        final ImmutableSet.Builder<TopicSegment> result = ImmutableSet.builder();
        for (final Map.Entry<String, Map<String, ImmutableSet<SubscriptionItem>>> segment : segments.entrySet()) {
            result.add(new TopicSegment(segment.getKey(), ImmutableMap.copyOf(segment.getValue())));
        }
        return result.build();
    }

    @Override
    public synchronized void removeSegments(@NotNull final AttributeScope filter) {
        final Iterator<Map.Entry<String, Map<String, SubscriptionItem>>> it = filters.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Map<String, SubscriptionItem>> entry = it.next();
            if (inScope(filter, SegmentKeys.segmentKeyOf(entry.getKey(), distributionLevel))) {
                subscriptionMetric.dec(entry.getValue().size());
                topicMetric.dec();
                it.remove();
            }
        }
    }

    @Override
    public synchronized void cleanupTopics() {
        for (final Map<String, SubscriptionItem> entries : filters.values()) {
            for (final SubscriptionItem item : entries.values()) {
                if (!cleanupRunning.contains(item.getSubscriber())) {
                    cleanupPending.add(item.getSubscriber());
                }
            }
        }
    }

    @NotNull
    @Override
    public synchronized Set<String> takeTopicsToClean(final int max) {
        final Set<String> chunk = new HashSet<>();
        final Iterator<String> it = cleanupPending.iterator();
        while (it.hasNext() && chunk.size() < max) {
            chunk.add(it.next());
            it.remove();
        }
        cleanupRunning.addAll(chunk);
        return chunk;
    }

    @Override
    public synchronized void removeTopics(@NotNull final Set<String> subscribers) {
        cleanupRunning.removeAll(subscribers);
        final Iterator<Map.Entry<String, Map<String, SubscriptionItem>>> it = filters.entrySet().iterator();
        while (it.hasNext()) {
            final Map<String, SubscriptionItem> entries = it.next().getValue();
            final int before = entries.size();
            entries.values().removeIf(item -> subscribers.contains(item.getSubscriber()));
            subscriptionMetric.dec(before - entries.size());
            if (entries.isEmpty()) {
                topicMetric.dec();
                it.remove();
            }
        }
    }

    @Override
    public synchronized void restoreTopics(@NotNull final Set<String> subscribers) {
        cleanupRunning.removeAll(subscribers);
    }

    private boolean isOnEveryNode(@NotNull final String filter) {
        return SegmentKeys.isLocal(SegmentKeys.segmentKeyOf(filter, distributionLevel));
    }

    private static boolean inScope(@NotNull final AttributeScope scope, @NotNull final String key) {
        return scope.contains(key);
    }

    @NotNull
    private static String entryKey(@NotNull final String subscriber, @Nullable final String shareName) {
        return shareName == null ? subscriber : subscriber + SEPARATOR + shareName;
    }

    /**
     * One individual item per plain subscription, one item per filter and shared group holding the
     * group's members with their highest QoS.
     */
    @NotNull
    private static ImmutableSet<PublishItem> toPublishItems(@NotNull final Collection<SubscriptionItem> items) {
        final ImmutableSet.Builder<PublishItem> result = ImmutableSet.builder();
        final Map<String, PublishItem> groups = new TreeMap<>();
        for (final SubscriptionItem item : items) {
            if (!item.isShared()) {
                result.add(new PublishItem(item.getTopic(), List.of(item.getSubscriber()), item.getQos(), true));
                continue;
            }
            final String groupKey = item.getShareName() + "/" + item.getTopic();
            final PublishItem group = groups.get(groupKey);
            if (group == null) {
                groups.put(groupKey, new PublishItem(groupKey, List.of(item.getSubscriber()), item.getQos(), false));
            } else {
                group.getSubscribers().add(item.getSubscriber());
                if (group.getQos() < item.getQos()) {
                    group.setQos(item.getQos());
                }
            }
        }
        for (final PublishItem group : groups.values()) {
            group.getSubscribers().sort(null);
            result.add(group);
        }
        return result.build();
    }

    /**
     * MQTT matching: {@code +} is one level, {@code #} the rest including the parent level; topics
     * starting with {@code $} are not matched by a leading wildcard.
     */
    static boolean matches(@NotNull final String filter, @NotNull final String topic) {
        if (topic.startsWith("$") && (filter.startsWith("+") || filter.startsWith("#"))) {
            return false;
        }
        final String[] f = filter.split("/", -1);
        final String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length) {
                return false;
            }
            if (!f[i].equals("+") && !f[i].equals(t[i])) {
                return false;
            }
        }
        return f.length == t.length;
    }
}
