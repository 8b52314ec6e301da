/*
 * Restores backup records parsed from XML into the live stores: client sessions, subscriptions,
 * retained messages, client attributes and queued messages. Each import method checks its required
 * fields with Preconditions and converts the record with a to* helper where one exists. It then
 * returns the store's future, passed through FutureUtils.voidFuture where the store returns
 * another type. Queued records split two ways: publish records are rebuilt as a PublishMessage for
 * QueueStore, and all others go to MessageQueue as a packet id only. Retained and queued publishes
 * share one user-property conversion.
 */
package backup.importer;

import futures.FutureUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;
import com.hivemq.backup.imports.entity.UserPropertyFromXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import annotations.NotNull;

import app.binding.ClientSessionStore;
import app.binding.SubscriptionStore;
import app.consumer.ConsumerRegistry;
import app.consumer.PollingSubscriptionHandler;
import app.clientqueue.QueueStore;
import app.store.AsyncPageStore;

import clientsession.AttributeValue;
import clientsession.ClientAttributeService;

import publish.PublishFactory;
import publish.PublishMessage;

import subscription.Subscription;

import persistence.MessageQueue;

import retained.RetainedMessage;

import mqtt.Qos;

import events.EventPayload;
import events.NameValue;
import retain.RetainHandling;

import metadata.Headers;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class BackupImporterImpl implements BackupImporter {

    private static final ListeningExecutorService directExecutor =
            MoreExecutors.newDirectExecutorService();

    @NotNull
    private final ClientSessionStore clientSessionStore;

    @NotNull
    private final SubscriptionStore subscriptionStore;

    @NotNull
    private final AsyncPageStore retainedMessageStore;

    @NotNull
    private final ClientAttributeService attributeStore;

    @NotNull
    private final QueueStore queuedMessageStore;

    @NotNull
    private final MessageQueue messageQueue;

    @NotNull
    private final ConsumerRegistry consumerRegistry;

    @Inject
    public BackupImporterImpl(@NotNull ClientSessionStore clientSessionStore, @NotNull SubscriptionStore subscriptionStore,
                              @NotNull AsyncPageStore retainedMessageStore, @NotNull ClientAttributeService attributeStore,
                              @NotNull final QueueStore queuedMessageStore, @NotNull final MessageQueue messageQueue,
                              @NotNull ConsumerRegistry consumerRegistry) {

        this.clientSessionStore = clientSessionStore;
        this.subscriptionStore = subscriptionStore;
        this.retainedMessageStore = retainedMessageStore;
        this.attributeStore = attributeStore;
        this.queuedMessageStore = queuedMessageStore;
        this.messageQueue = messageQueue;
        this.consumerRegistry = consumerRegistry;
    }

    /**
     * A null record, client id or connected node throws NullPointerException from Preconditions
     * before the store is touched. No future is returned in that case, so callers see the failure
     * synchronously.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> importClientSession(@NotNull final ClientSessionFromXML sessionFromXML) {
        Preconditions.checkNotNull(sessionFromXML, "session cannot be null");
        Preconditions.checkNotNull(sessionFromXML.getClientID(), "clientId cannot be null");
        Preconditions.checkNotNull(sessionFromXML.getConnectedNode(), "connected node cannot be null");

        // The session value carries false, the connected node and the session expiry. The
        // disconnected-since time is a separate argument to putSession, and its future is returned
        // unchanged.
        return clientSessionStore.putSession(sessionFromXML.getClientID(), new AttributeValue(false, sessionFromXML.getConnectedNode(), sessionFromXML.getSessionExpiry()), sessionFromXML.getDisconnectedSince());
    }

    /**
     * Only the client id and topic are required. The remaining subscription fields come through
     * toSubscription, and the subscribe result is passed through voidFuture so the method can
     * return ListenableFuture<Void>.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> importSubscription(@NotNull final SubscriptionFromXML subscriptionFromXML) {
        Preconditions.checkNotNull(subscriptionFromXML, "subscription cannot be null");
        Preconditions.checkNotNull(subscriptionFromXML.getClientId(), "clientId cannot be null");
        Preconditions.checkNotNull(subscriptionFromXML.getTopic(), "topic cannot be null");

        final Subscription subscription = toSubscription(subscriptionFromXML);
        return FutureUtils.voidFuture(subscriptionStore.subscribe(subscriptionFromXML.getClientId(), subscription));
    }

    /**
     * Only the topic is checked. The record's timestamp is handed to putAsync beside the converted
     * message rather than stored inside it, and putAsync's future is returned directly.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> importRetainedMessage(@NotNull final RetainedMessageFromXML retainedMessageFromXML) {
        Preconditions.checkNotNull(retainedMessageFromXML, "retained message cannot be null");
        Preconditions.checkNotNull(retainedMessageFromXML.getTopic(), "topic cannot be null");

        final RetainedMessage retainedMessage = toRetainedMessage(retainedMessageFromXML);
        return retainedMessageStore.putAsync(retainedMessageFromXML.getTopic(), retainedMessage, retainedMessageFromXML.getTimestamp());
    }

    /**
     * The raw key is null-checked, but the store receives the decoded key from getKeyDecoded. The
     * value, the record's timestamp and true go to setAttributeWithExpiry.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> importAttribute(@NotNull final AttributeFromXML attributeFromXML) {
        Preconditions.checkNotNull(attributeFromXML, "Attribute cannot be null");
        Preconditions.checkNotNull(attributeFromXML.getClientId(), "clientId cannot be null");
        Preconditions.checkNotNull(attributeFromXML.getKey(), "key cannot be null");

        return FutureUtils.voidFuture(attributeStore.setAttributeWithExpiry(attributeFromXML.getClientId(), attributeFromXML.getKeyDecoded(), attributeFromXML.getValue(), attributeFromXML.getTimestamp(), true));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> importQueuedMessage(@NotNull final QueuedMessageFromXML queuedMessageFromXML) {
        Preconditions.checkNotNull(queuedMessageFromXML, "queued message cannot be null");
        Preconditions.checkNotNull(queuedMessageFromXML.getQueueId(), "queueId cannot be null");

        // messages of shared consumer queues are skipped when the consumer is not registered
        if (queuedMessageFromXML.isShared() && queuedMessageFromXML.getQueueId().startsWith("consumer#")) {
            // The consumer id is parsed from the whole queue id, prefix included, by
            // PollingSubscriptionHandler.parseConsumerKey.
            String consumerKey = PollingSubscriptionHandler.parseConsumerKey(queuedMessageFromXML.getQueueId()).getConsumerId();
            if (!consumerRegistry.isRegistered(consumerKey)) {
                // An already completed null future is returned, so the caller treats the record as
                // done although nothing was written.
                return Futures.immediateFuture(null);
            }
        }

        // Only PUBLISH records carry a full message. Every other type goes to the else branch,
        // which never calls toPublish, so its topic check does not apply there.
        if (queuedMessageFromXML.getType() == QueuedMessageXML.QueuedMessageType.PUBLISH) {

            PublishMessage publishMessage = toPublish(queuedMessageFromXML);

            // hasTargets is true only when the rebuilt message reports at least one target. For
            // example, a target count of 0 gives false and a count of 2 gives true.
            final boolean hasTargets = publishMessage.getTargetCount() > 0;
            return queuedMessageStore.enqueue(queuedMessageFromXML.getQueueId(), queuedMessageFromXML.isShared(), publishMessage, queuedMessageFromXML.isFromRetainedMessage(), hasTargets
            );
        } else {
            // Only the queue id, packet id, retained flag, timestamp and expiry interval are
            // enqueued here; no topic or payload is read from the record.
            return messageQueue.enqueuePacketId(
                    queuedMessageFromXML.getQueueId(),
                    queuedMessageFromXML.getPacketId(),
                    queuedMessageFromXML.isFromRetainedMessage(),
                    queuedMessageFromXML.getTimestamp(),
                    queuedMessageFromXML.getMessageExpiryInterval());
        }
    }

    /**
     * The topic is required here, so a PUBLISH record without one throws NullPointerException.
     * ImmutableList.copyOf also rejects a null subscription-identifier list or null elements.
     * Content type and response topic are taken in decoded form.
     */
    @NotNull
    @VisibleForTesting
    PublishMessage toPublish(@NotNull final QueuedMessageFromXML queuedMessageFromXML) {
        Preconditions.checkNotNull(queuedMessageFromXML.getTopic(), "topic cannot be null");

        final EventPayload userProperties = toUserProperties(queuedMessageFromXML.getUserPropertyFromXMLList());
        return new PublishFactory.PublishBuilder()
                .withQos(Qos.fromNumber(queuedMessageFromXML.getQos()))
                .withClusterId(queuedMessageFromXML.getClusterId())
                .withTopic(queuedMessageFromXML.getTopic())
                .withPayload(queuedMessageFromXML.getPayload())
                .withUserProperties(userProperties)
                .withPacketId(queuedMessageFromXML.getPacketId())
                .withRetain(queuedMessageFromXML.isRetained())
                .withPublishId(queuedMessageFromXML.getPublishId())
                .withMessageExpiryInterval(queuedMessageFromXML.getMessageExpiryInterval())
                .withCorrelationData(queuedMessageFromXML.getCorrelationData())
                .withContentType(queuedMessageFromXML.getContentTypeDecoded())
                .withResponseTopic(queuedMessageFromXML.getResponseTopicDecoded())
                .withPayloadFormatIndicator(queuedMessageFromXML.getPayloadFormatIndicator())
                .withSubscriptionIdentifiers(ImmutableList.copyOf(queuedMessageFromXML.getSubscriptionIdentifiers()))
                .withTimestamp(queuedMessageFromXML.getTimestamp())
                .build();
    }

    /**
     * Fields map one to one. The qos number and retain-handling code are turned into their types
     * by Qos.fromNumber and RetainHandling.fromCode.
     */
    @NotNull
    @VisibleForTesting
    Subscription toSubscription(@NotNull final SubscriptionFromXML subscriptionFromXML) {
        return new Subscription(subscriptionFromXML.getTopic(),
                Qos.fromNumber(subscriptionFromXML.getQos()),
                subscriptionFromXML.isNoLocal(),
                subscriptionFromXML.isRetainAsPublished(),
                RetainHandling.fromCode(subscriptionFromXML.getRetainHandling()),
                subscriptionFromXML.getSubscriptionIdentifier());
    }

    @NotNull
    @VisibleForTesting
    RetainedMessage toRetainedMessage(@NotNull final RetainedMessageFromXML retainedMessageFromXML) {
        final EventPayload userProperties = toUserProperties(retainedMessageFromXML.getUserProperties());

        // A missing payload format indicator stays null instead of being passed to
        // Headers.fromCode.
        final Headers payloadFormatIndicator = retainedMessageFromXML.getPayloadFormatIndicator() != null ? Headers.fromCode(retainedMessageFromXML.getPayloadFormatIndicator()) : null;
        return new RetainedMessage(retainedMessageFromXML.getMessageAsBytes(),
                Qos.fromNumber(retainedMessageFromXML.getQos()),
                null,
                retainedMessageFromXML.getMessageExpiry(),
                userProperties,
                retainedMessageFromXML.getResponseTopicDecoded(),
                retainedMessageFromXML.getContentTypeDecoded(),
                retainedMessageFromXML.getCorrelationDataAsBytes(),
                payloadFormatIndicator);
    }

    /**
     * A null or empty list yields EventPayload.EMPTY. Otherwise each property's decoded name and
     * value become a NameValue in list order, and duplicates are kept. For example, two entries
     * with the same name produce a payload of two pairs.
     */
    @NotNull
    private EventPayload toUserProperties(@Nullable final List<UserPropertyFromXML> userPropertyFromXMLList) {
        final EventPayload userProperties;
        if (userPropertyFromXMLList != null && userPropertyFromXMLList.size() > 0) {
            final ImmutableList.Builder<NameValue> userPropertyBuilder = ImmutableList.builder();
            for (final UserPropertyFromXML userPropertyFromXML : userPropertyFromXMLList) {
                userPropertyBuilder.add(NameValue.of(
                        userPropertyFromXML.getNameDecoded(),
                        userPropertyFromXML.getValueDecoded()));
            }
            userProperties = EventPayload.of(userPropertyBuilder.build());
        } else {
            userProperties = EventPayload.EMPTY;
        }
        return userProperties;
    }
}
