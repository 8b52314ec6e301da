/*
 * Decides whether a packet belongs in a recording's trace by running three checks in order. First,
 * the packet's class must be one of the configured message types. Second, the string passed as
 * topic must fully match one of the client id regexes. Third, a PUBLISH, SUBSCRIBE or UNSUBSCRIBE
 * packet must carry a topic matching one of the topic regexes. An empty regex list lets every
 * value through its check, and each call is timed under a single registry timer.
 */
package app.tracing.recording;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import packets.Packet;
import publish.PublishMessage;
import publish.PublishPacketV5;
import subscribe.Subscribe;
import subscription.Subscription;
import traceconfig.ClientConfig;
import unsubscribe.Unsubscribe;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches a packet against the rules of the {@link ClientConfig} of a {@link TraceRecording}.
 * <p>
 * The filter is strict and can be configured with many different rules that need to match to start
 * writing the packet to the trace file.
 *
 */
public class RecordingFilter {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingFilter.class);

    public static final String TIMER_METRIC_NAME = "com.hivemq.tracing.matcher.time";

    /**
     * Configured packet classes, looked up by their exact runtime class.
     */
    private final ImmutableSet<Class<? extends Packet>> matchedPacketTypes;
    /**
     * Compiled from the client id regexes and checked against the string that matches() receives
     * as topic.
     */
    private final ImmutableList<Matcher> topicMatchers;
    /**
     * Compiled from the topic regexes. It is left empty when no PUBLISH, SUBSCRIBE or UNSUBSCRIBE
     * type is configured, and an empty list turns the packet-topic check off.
     */
    private final ImmutableList<Matcher> packetTopicMatchers;
    private final @NotNull MetricRegistry metricRegistry;

    public RecordingFilter(@NotNull final ClientConfig clientConfig,
                           @NotNull final MetricRegistry metricRegistry) {
        checkNotNull(clientConfig);
        checkNotNull(metricRegistry);
        this.metricRegistry = metricRegistry;
        matchedPacketTypes = ImmutableSet.copyOf(clientConfig.getMessageTypes());
        final long startTime = System.currentTimeMillis();
        topicMatchers = compileMatchers(clientConfig.getClientIds());
        if (!matchedPacketTypes.contains(PublishMessage.class) &&
                !matchedPacketTypes.contains(Subscribe.class) &&
                !matchedPacketTypes.contains(Unsubscribe.class)) {
            LOG.trace("Topic Filters are not used for current Client Recording since neither PUBLISH, SUBSCRIBE nor UNSUBSCRIBE packets are configured");
            packetTopicMatchers = ImmutableList.of();
        } else {
            packetTopicMatchers = compileMatchers(clientConfig.getTopics());
        }
        LOG.debug("Created {} regex expression matchers in {}ms for the current Client Trace Configuration",
                topicMatchers.size() + packetTopicMatchers.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * Turns each regex into a Matcher over empty input, which is later reset to each new value. A
     * regex with bad syntax is logged and left out, so a list of only invalid regexes yields an
     * empty list and therefore no restriction.
     */
    private ImmutableList<Matcher> compileMatchers(final Collection<String> topicRegexes) {
        final ImmutableList.Builder<Matcher> regexMatchers = ImmutableList.builder();
        for (final String topicRegex : topicRegexes) {
            try {
                LOG.trace("Compiling pattern {}", topicRegex);
                regexMatchers.add(Pattern.compile(topicRegex).matcher(""));
            } catch (final PatternSyntaxException e) {
                LOG.warn("The Regex pattern {} is invalid for trace recording. Ignoring the pattern", topicRegex);
            }
        }
        return regexMatchers.build();
    }

    /**
     * Checks if the current packet matches a client that should be recorded.
     * This implicitly checks for topic or topic-filter matches too.
     * All matches are lazy, so if one does not match all others will be skipped.
     *
     * @param topic  of the current packet
     * @param packet current packet
     * @return state indicating if the packet should be matched
     */
    public boolean matches(@NotNull final String topic, @NotNull final Packet packet) {
        checkNotNull(topic);
        checkNotNull(packet);
        // Try-with-resources closes the timer context on every return, so each call is timed
        // exactly once however it exits.
        try (final Timer.Context ignored = metricRegistry.timer(TIMER_METRIC_NAME).time()) {
            // The cheapest check runs first, and each later check runs only if the earlier ones
            // passed.
            if (!matchesPacketType(packet)) {
                return false;
            }
            if (!matchesTopic(topic)) {
                return false;
            }
            return matchesPacket(packet);
        }
    }

    /**
     * Example: with the topic regex a/.* configured, a PUBLISH on a/b passes and one on c/d fails.
     * A SUBSCRIBE passes if any one of its subscriptions matches, and any other packet type passes
     * without a topic check.
     */
    private boolean matchesPacket(final Packet packet) {
        if (packetTopicMatchers.isEmpty()) {
            return true;
        } else if (packet instanceof PublishMessage) {
            return matchesPacketTopic(((PublishMessage) packet).getTopic());
        } else if (packet instanceof Subscribe) {
            return matchesSubscribe((Subscribe) packet);
        } else if (packet instanceof Unsubscribe) {
            return matchesUnsubscribe((Unsubscribe) packet);
        } else {
            return true;
        }
    }

    private boolean matchesTopic(final String topic) {
        if (topicMatchers.isEmpty()) {
            return true;
        }
        return matchesTopicFilter(topic);
    }

    private boolean matchesPacketType(final Packet packet) {
        //A PublishPacketV5 is matched when PublishMessage is configured.
        final Class<? extends Packet> packetClass = packet.getClass();
        // Because the set lookup uses the exact runtime class, a subclass of a configured type is
        // not matched unless it is handled here.
        if (packetClass.equals(PublishPacketV5.class)) {
            return matchedPacketTypes.contains(PublishMessage.class);
        }
        return matchedPacketTypes.contains(packetClass);
    }

    /**
     * Returns true as soon as one subscription's topic matches. A SUBSCRIBE with no subscriptions
     * returns false.
     */
    private boolean matchesSubscribe(final Subscribe subscribe) {
        for (final Subscription subscription : subscribe.getSubscriptions()) {
            if (matchesPacketTopic(subscription.getTopic())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesUnsubscribe(final Unsubscribe unsubscribe) {
        for (final String topic : unsubscribe.getTopicFilters()) {
            if (matchesPacketTopic(topic)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesTopicFilter(final String topic) {
        return matchesAny(topic, topicMatchers);
    }

    private boolean matchesPacketTopic(final String topic) {
        return matchesAny(topic, packetTopicMatchers);
    }

    /**
     * matches() requires the whole string to fit the regex, so a/.* matches a/b but the pattern a
     * does not. An empty matcher list returns false here, which is why the callers test for
     * emptiness first.
     */
    private boolean matchesAny(final String topic, final Collection<Matcher> matchers) {
        for (final Matcher matcher : matchers) {
            if (matcher.reset(topic).matches()) {
                return true;
            }
        }
        return false;
    }
}
