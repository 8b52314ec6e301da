/*
 * Exposes the consumer registry to a single extension: every call passes the class loader held in
 * pluginId, so an extension sees and removes only its own consumers. Consumer ids and options are
 * validated before the registry is reached. The registry's Guava futures are handed back as
 * CompletableFutures through FutureConverter with taskExecutor.
 */
package app.consumer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumerProvider;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;

import annotations.NotNull;
import app.consumer2.ConsumerOptions2;
import extensions.FutureConverter;
import classloader.ExtensionClassLoader;
import callback.CallbackExecutor;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

public class ConsumerServiceImpl implements ConsumerService {

    /**
     * Only lowercase ASCII letters, digits, hyphen and underscore are allowed. This excludes "/",
     * which parseConsumerKey in PollingSubscriptionHandler uses to find the end of the id inside a
     * queue name.
     */
    private static final String allowedCharacters = "abcdefghijklmnopqrstuvwxyz0123456789-_";

    private final @NotNull CallbackExecutor taskExecutor;
    private final @NotNull ConsumerRegistry consumerRegistry;
    private final @NotNull ExtensionClassLoader pluginId;

    public ConsumerServiceImpl(final @NotNull CallbackExecutor taskExecutor, final @NotNull ConsumerRegistry consumerRegistry,
            final @NotNull ExtensionClassLoader pluginId) {
        this.taskExecutor = taskExecutor;
        this.consumerRegistry = consumerRegistry;
        this.pluginId = pluginId;
    }

    @Override
    public @NotNull CompletableFuture<Void> registerConsumer(final @NotNull String consumerId, final @NotNull ConsumerOptions consumerOptions,
            final @NotNull MessageConsumerProvider messageConsumerProvider) {

        validateConsumerId(consumerId);
        validateConsumerOptions(consumerOptions);
        Preconditions.checkNotNull(messageConsumerProvider, "Consumer provider cannot be null");

        // The cast cannot fail, because validateConsumerOptions has already rejected anything that
        // is not a ConsumerOptions2.
        return FutureConverter.toCompletableFuture(consumerRegistry.registerConsumer(pluginId, consumerId,
                new ConsumerRegistration((ConsumerOptions2) consumerOptions, messageConsumerProvider)), taskExecutor);
    }

    @Override
    public @NotNull CompletableFuture<Void> removeConsumer(final @NotNull String consumerIdentifier) {

        validateConsumerId(consumerIdentifier);

        // Removing an id that this extension never registered still completes normally, since the
        // registry returns an immediate future for unknown ids.
        return FutureConverter.toCompletableFuture(consumerRegistry.removeConsumer(pluginId, consumerIdentifier), taskExecutor);
    }

    @Override
    public @NotNull Map<String, ModifiableConsumerOptions> getConsumers() {
        return ImmutableMap.copyOf(consumerRegistry.getConsumers(pluginId));
    }

    @Override
    public @NotNull Optional<ModifiableConsumerOptions> getConsumerOptions(final @NotNull String consumerIdentifier) {
        validateConsumerId(consumerIdentifier);
        // An unknown id yields an empty Optional, because the registry returns null in that case.
        return Optional.ofNullable(consumerRegistry.getConsumerOptions(pluginId, consumerIdentifier));
    }

    /**
     * Throws for a null or empty id and for any character outside allowedCharacters. For example,
     * "orders-1" passes, "Orders" fails on the uppercase O, and "a b" fails on the space.
     */
    private void validateConsumerId(final @NotNull String consumerIdentifier) {

        Preconditions.checkNotNull(consumerIdentifier, "Consumer identifier cannot be null");
        Preconditions.checkArgument(!consumerIdentifier.isEmpty(), "Consumer identifier cannot be empty");

        if (!StringUtils.containsOnly(consumerIdentifier, allowedCharacters)) {
            throw new IllegalArgumentException(
                    "The consumer identifier \"" + consumerIdentifier + "\" contains invalid characters. Allowed characters are: \"" +
                            allowedCharacters + "\".");
        }
    }

    /**
     * Rejects any ConsumerOptions implementation other than ConsumerOptions2, whose topic-filter
     * listeners the registry depends on.
     */
    private void validateConsumerOptions(final @NotNull ConsumerOptions consumerOptions) {

        Preconditions.checkNotNull(consumerOptions, "Consumer options cannot be null");

        if (!(consumerOptions instanceof ConsumerOptions2)) {
            throw new DoNotImplementException(ConsumerOptions.class.getSimpleName());
        }
    }
}
