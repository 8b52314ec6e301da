/*
 * Builds consumer options around a set of topic filters, which stays null until either
 * fromConsumerOptions copies the filters of an existing ConsumerOptions2 or topicFilters validates
 * and replaces them. build refuses to run before one of those calls and wraps the set in a new
 * ConsumerOptions2. The static validateTopicFilter can also be used on its own to check a single
 * filter.
 */
package app.consumer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.builders.ConsumerOptionsBuilder;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;

import annotations.Nullable;
import app.consumer2.ConsumerOptions2;
import validation.Utf8Validator;
import util.TopicUtils;

import java.util.HashSet;
import java.util.Set;

public class ConsumerOptionsBuilderImpl implements ConsumerOptionsBuilder {

    private @Nullable Set<String> filters = null;

    @Override
    public @NotNull ConsumerOptionsBuilder fromConsumerOptions(final @NotNull ConsumerOptions consumerOptions) {

        Preconditions.checkNotNull(consumerOptions);

        if (!(consumerOptions instanceof ConsumerOptions2)) {
            throw new DoNotImplementException(ConsumerOptions.class.getSimpleName());
        }

        // The filters go into a fresh HashSet, so later calls on this builder leave the source
        // options' set unchanged. These filters are not run through validateTopicFilter.
        filters = new HashSet<>(consumerOptions.getTopicFilters());

        return this;
    }

    @Override
    public @NotNull ConsumerOptionsBuilder topicFilters(final @NotNull String... topicFilters) {

        Preconditions.checkNotNull(topicFilters);
        Preconditions.checkArgument(topicFilters.length > 0, "Topic filters must not be emtpy");

        for (final String topicFilter : topicFilters) {
            validateTopicFilter(topicFilter);
        }

        // This replaces any earlier filters rather than adding to them, and duplicates collapse,
        // so passing "a/b" twice leaves one entry.
        filters = Sets.newHashSet(topicFilters);

        return this;
    }

    @Override
    public @NotNull ConsumerOptions build() {

        Preconditions.checkState(filters != null, "Topic filters must be set for consumer options");

        return new ConsumerOptions2(filters);
    }

    public static void validateTopicFilter(final @Nullable String topicFilter) {

        // The checks run in order: null, shared-subscription form, topic syntax, then UTF-8. A
        // shared filter that is also malformed is therefore reported as shared.
        Preconditions.checkNotNull(topicFilter, "Topic filter cannot be null");

        if (TopicUtils.isSharedSubscription(topicFilter)) {
            throw new IllegalArgumentException("Shared subscription topic filter \"" + topicFilter + "\" is not allowed for consumers");
        }

        if (!TopicUtils.isValidTopicFilter(topicFilter)) {
            throw new IllegalArgumentException("The topic filter (" + topicFilter + ") is invalid");
        }

        if (!Utf8Validator.isValid(topicFilter, true)) {
            throw new IllegalArgumentException("The topic filter (" + topicFilter + ") is not a valid UTF-8 string");
        }
    }
}
