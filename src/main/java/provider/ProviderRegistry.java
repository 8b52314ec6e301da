/*
 * Builds the table that maps each request class to the handler object that serves it. The injector
 * passes one Provider per handler into the constructor, which only stores them, so no handler is
 * obtained while the registry is being built. Each getProviders call creates a fresh
 * ConcurrentHashMap, calls get() on the stored providers in the order of its puts, and files each
 * result under its request class. The key type Class<? extends Request> and the value type
 * RequestHandler<?> mean that every key class must extend Request and every provided type must be
 * a RequestHandler, or the puts fail to compile. All providers but one serve a single request
 * class; the queue replica handler's provider serves four.
 */
package provider;

import annotations.NotNull;

import app.backup.BackupCancelHandler;
import app.backup.BackupDeleteHandler;
import app.backup.BackupListHandler;
import app.backup.BackupRestoreHandler;
import app.backup.BackupTriggerHandler;
import app.backup.FileChunkHandler;
import app.backup.log.BackupLogCategory;
import app.backup.log.BackupLogSummaryHandler;
import app.backup.state.BackupStateHandler;
import app.backup.state.BackupStatusHandler;
import app.backup.ExportQueryHandler;
import app.backup.ImportStatusHandler;
import app.export.ExportQuery;
import app.export.ImportStatusMessage;
import app.config.ConfigHandler;
import app.config.ConfigResetHandler;
import app.config.ConfigUpdateHandler;
import app.dispatch.RequestHandler;
import app.dispatch2.AttributeKey2;
import app.dispatch2.ClientPutHandler;
import app.dispatch2.ClientRequestHandler;
import app.dispatch2.FetchMessagesRequestHandler;
import app.dispatch2.InflightMessagesHandler;
import app.dispatch2.ListQueryHandler;
import app.dispatch2.MessageListSendAsyncHandler;
import app.dispatch2.MessageListSendHandler;
import app.dispatch2.MessageSendHandler;
import app.dispatch2.PublishAvailableHandler;
import app.dispatch2.QueuePutAllReceiver;
import app.dispatch2.RemovalHandler;
import app.dispatch2.RemoteRequestHandler;
import app.dispatch2.SharedPublishAvailableReceiver;
import app.dispatch2.SingleMessageSendHandler;
import app.dispatch2.SubscriptionHandler;
import app.dispatch2.SwappedUpdateHandler;
import app.dispatch2.UpdateHandler;
import app.dispatch2.QueueReplicaHandler;
import app.dispatch2.UpdateOrRemoveHandler;
import app.dispatch2.VersionedRequestHandler;
import app.dispatch2.SharedInflightResetHandler;
import app.dispatch2.VoidRequestHandler;
import app.export.BackupCancelRequest;
import app.export.BackupDeleteRequest;
import app.export.BackupFileRequest;
import app.export.BackupListRequest;
import app.export.BackupRestoreRequest;
import app.export.BackupStateRequest;
import app.export.BackupStatusRequest;
import app.export.DataExportFinishedRequest;
import app.ext.AllClientSessionsChunkRequest;
import app.ext.AllClientsRequest;
import app.ext.CheckClientConnectedRequest;
import app.ext.CheckConnectedClientsRequest;
import app.ext.ClientConnectedRequest;
import app.ext.ClientConnectionInfoRequest;
import app.ext.ClientDetailGetRequest;
import app.ext.ClientStateQuery;
import app.ext.ForwardRequest;
import app.ext.ClientDisconnectedRequest;
import app.ext.ClientSessionGetRequest;
import app.ext.ClientSessionPutAllRequest;
import app.ext.ClientSessionReplicationRequest;
import app.ext.ClientSessionRemoveRequest;
import app.ext.ClientSessionSetTtlRequest;
import app.ext.ClientTakeoverRequest;
import app.ext.ConnectedClientIdsRequest;
import app.ext.ConnectedClientsRequest;
import app.ext.FutureRequest;
import app.ext.ForceClientDisconnectRequest;
import app.ext.OfflineClientInfoRequest;
import app.ext.OnlineClientInfoRequest;
import app.ext.SessionReceiverRequest;
import app.ext.SessionsExistRequest;
import app.flow.FlowDeleteHandler;
import app.flow.FlowFetchHandler;
import app.flow.FlowPutAllHandler;
import message.flow.FlowFetchRequest;
import message.flow.IncomingMessageFlowPutRequest;
import message.flow.IncomingMessageFlowReplicateAllRequest;
import app.handlers.AttributeDeleteRequestHandler;
import app.handlers.AttributeReplicationBatchHandler;
import app.handlers.AttributeStoreRequestHandler;
import app.handlers.ByteArrayRequestHandler;
import app.handlers.GetRequestHandler;
import app.handlers.RemoveRequestHandler;
import app.handlers.UpdateRequestHandler;
import app.handlers.WriteRequestHandler;
import app.holder.AttributeDeleteRequest;
import app.holder.AttributeReplicateDeleteRequest;
import app.holder.AttributeReplicateStoreRequest;
import app.holder.AttributeRetrieveAttributeRequest;
import app.holder.AttributeRetrieveRequest;
import app.holder.AttributeStoreIfNewerRequest;
import app.holder.AttributeStoreRequest;
import app.holder.ReadResult;
import app.license.request.LicenseCheckRequest;
import app.license.request.LicenseInfoRequest;
import app.license.request.LicenseStatusRequest;
import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;
import app.message.MessageRequestHandler;
import app.message.request.MessageRequest;
import app.model.AllSubscribersRequest;
import app.model.ClientSessionSubscriptionAddReplicationRequest;
import app.model.ClientSessionSubscriptionAddRequest;
import app.model.ClientSessionSubscriptionBatchedAddReplicationRequest;
import app.model.ClientSessionSubscriptionBatchedAddRequest;
import app.model.ClientSessionSubscriptionRemoveReplicationRequest;
import app.model.ClientSessionSubscriptionRemoveRequest;
import app.model.ClientSessionSubscriptionsRequest;
import app.model.InvalidateSharedSubscriptionCacheRequest;
import app.model.LabeledLocator;
import app.model.SessionSubscriptionRequest;
import app.model.SubscriptionBatchedRemoveRequest;
import app.model.SubscriptionClearRequest;
import app.model.SubscriptionLookupRequest;
import app.model.SubscriptionRetrieveRequest;
import app.node.NodeEntriesType;
import app.node.NodeSummaryType;
import app.queue.ClientQueuePutAllBatchHandler;
import app.queue.ClientQueuePutAllHandler;
import app.queue.ClientQueuePutAllSingleHandler;
import app.settings.ConfigRequest;
import app.settings.ConfigResetRequest;
import app.settings.ConfigUpdateRequest;
import app.snapshot.RetainedMessageAddRequest;
import app.snapshot.RetainedMessageDeleteRequest;
import app.snapshot.RetainedMessageGetRequest;
import app.snapshot.RetainedMessagePutAllRequest;
import app.snapshot.RetainedMessageRemoveRequest;
import app.snapshot.RetainedMessageReplicateAddRequest;
import app.snapshot.RetainedMessageReplicateRemoveRequest;
import app.subscription.AllSubscribersHandler;
import app.subscription.ClientSessionSubscriptionAddHandler;
import app.subscription.ClientSessionSubscriptionAddReplicationHandler;
import app.subscription.ClientSessionSubscriptionBatchedAddHandler;
import app.subscription.ClientSessionSubscriptionBatchedAddReplicationHandler;
import app.subscription.ClientSessionSubscriptionRemoveHandler;
import app.subscription.ClientSessionSubscriptionRemoveReplicationHandler;
import app.subscription.ClientSessionSubscriptionsHandler;
import app.subscription.InvalidateSharedSubscriptionCacheHandler;
import app.subscription.LabeledLocatorHandler;
import app.subscription.SessionSubscriptionHandler;
import app.subscription.SubscriptionBatchedRemoveHandler;
import app.subscription.SubscriptionClearHandler;
import app.subscription.SubscriptionLookupHandler;
import app.subscription.SubscriptionRetrieveHandler;
import app.sync.ClientSessionSyncHandler;
import app.sync.model.ClientSessionSyncRequest;
import app.tag.ClusterStateAllRequest;
import app.tag.ClusterStateNotification;
import app.tag.ClusterStateRequest;
import app.tag.ClusterSyncRequest;
import app.tag.ClusterVersionRequest;
import app.tag.QueryTypes;
import app.topictree.RestoreTopicTreeRequest;
import app.topictree.TopicTreeAddRequest;
import app.topictree.TopicTreeBatchedAddReplicationRequest;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeBatchedRemoveRequest;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import messages.TopicTreeGetRequest;
import app.topictree.TopicTreeRemoveRequest;
import app.topictree.TopicTreeReplicateAddRequest;
import app.topictree.TopicTreeReplicateBatchedAddRequest;
import app.topictree.TopicTreeReplicateBatchedRemoveRequest;
import messages.TopicTreeRemoveSubscriptionRequest;
import app.topictree.TopicTreeReplicateSegmentRequest;
import app.topictree.TopicTreeRetrieveRequest;
import app.tracing.TraceCleanUpChunkRequest;
import app.tracing.TraceChunkRequest;
import app.tracing.TraceFileListRequest;
import app.tracing.TraceRecordingBatchRequest;
import app.tracing.TraceRecordingRequest;
import cluster.BatchPublishRequestHandler;
import cluster.PublishDeduplicationRequestHandler;
import cluster.handler.AllClientsChunkRequestHandler;
import cluster.handler.AllClientsRequestHandler;
import cluster.handler.CheckClientConnectedRequestHandler;
import cluster.handler.CheckConnectedClientsRequestHandler;
import cluster.handler.ClientConnectedRequestHandler;
import cluster.handler.ClientConnectionInfoRequestHandler;
import cluster.handler.ClientDetailGetRequestHandler;
import cluster.handler.ClientStateQueryHandler;
import cluster.handler.ForwardRequestHandler;
import cluster.handler.ClientDisconnectedRequestHandler;
import cluster.handler.ClientSessionGetRequestHandler;
import cluster.handler.ClientSessionPutAllRequestHandler;
import cluster.handler.ClientSessionRemoveHandler;
import cluster.handler.ClientSessionReplicationRequestHandler;
import cluster.handler.ClientSessionSetTtlRequestHandler;
import cluster.handler.ClientTakeoverRequestHandler;
import cluster.handler.ConnectedClientIdsRequestHandler;
import cluster.handler.ConnectedClientsRequestHandler;
import cluster.handler.FutureRequestHandler;
import cluster.handler.ForcedClientDisconnectRequestHandler;
import cluster.handler.OfflineClientInfoHandler;
import cluster.handler.OnlineClientInfoHandler;
import cluster.handler.SessionReceiverHandler;
import cluster.handler.SessionsExistHandler;
import cluster.retained.RetainedMessageAddHandler;
import cluster.retained.RetainedMessageDeleteHandler;
import cluster.retained.RetainedMessageGetHandler;
import cluster.retained.RetainedMessagePutAllHandler;
import cluster.retained.RetainedMessageRemoveHandler;
import cluster.retained.RetainedMessageReplicateAddHandler;
import cluster.retained.RetainedMessageReplicateRemoveHandler;
import cluster.state.ClusterNodeStateRequestHandler;
import cluster.state.ClusterQueryTypesHandler;
import cluster.state.ClusterStateAllRequestHandler;
import cluster.state.ClusterStateNotificationHandler;
import cluster.state.ClusterSyncHandler;
import cluster.state.ClusterVersionRequestHandler;
import license.LicenseCheckRequestHandler;
import license.LicenseInfoHandler;
import license.LicenseStatusHandler;
import queue.QueueAddReplicationRequest;
import queue.QueueAddRequest;
import queue.QueueAcknowledgeRequest;
import queue.QueuePubrelAddRequest;
import queue.QueueRemoveAllQos0Request;
import queue.QueueRemoveRequest;
import queue.QueueBatchedAddReplicationRequest;
import queue.QueueBatchedAddRequest;
import queue.ClientQueueRequest;
import queue.FetchMessagesRequest;
import queue.InflightMessagesRequest;
import queue.QueuePubrelReplicationRequest;
import queue.QueuePubrelRequest;
import queue.QueueUnregisterRequest;
import queue.QueuePutRequest;
import queue.QueueRemoteRequest;
import queue.QueueRemovalRequest;
import queue.QueueReplicateAllRequest;
import queue.QueueSharedRemoveReplicationRequest;
import queue.QueueSharedRemoveRequest;
import queue.SubscriptionRequest;
import queue.SwappedUpdateRequest;
import queue.RemoveRequest;
import queue.SharedMessagesRequest;
import queue.SharedPublishAvailableRequest;
import queue.SharedInflightResetRequest;
import queue.replicate.QueueReplicateAllRequest40;
import queue.replicate.QueueReplicateAllRequest41;
import queue.replicate.QueueReplicateAllRequest421;
import request.Request;
import request.RequestLogRequest;
import requestlog.RequestLogHandler;
import tracing.TraceChunkHandler;
import tracing.TraceCleanUpChunkHandler;
import tracing.TraceFileListHandler;
import tracing.TraceRecordingBatchHandler;
import tracing.TraceRecordingRequestHandler;
import topictree.ReplicateSegmentsHandler;
import topictree.RestoreTopicTreeHandler;
import topictree.TopicTreeAddHandler;
import topictree.TopicTreeBatchedAddHandler;
import topictree.TopicTreeBatchedAddReplicationHandler;
import topictree.TopicTreeBatchedRemoveHandler;
import topictree.TopicTreeGetSubscriberFilterHandler;
import topictree.TopicTreeGetSubscriberTopicHandler;
import topictree.TopicTreeGetSubscribersHandler;
import topictree.TopicTreeRemoveHandler;
import topictree.TopicTreeReplicateAddHandler;
import topictree.TopicTreeReplicateBatchedAddHandler;
import topictree.TopicTreeReplicateBatchedRemoveHandler;
import topictree.TopicTreeReplicateRemoveHandler;
import topictree.TopicTreeRequest;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds the mapping from each request type to the handler that processes it.
 */
@LazySingleton
public class ProviderRegistry {

    /**
     * Fields are listed in a different order from the constructor parameters. That has no effect,
     * because under javax.inject each constructor parameter is resolved by its type, and every
     * Provider type here is distinct. This one feeds the RetainedMessageGetRequest entry.
     */
    @NotNull
    private final Provider<RetainedMessageGetHandler> retainedMessageGet;
    /**
     * Feeds RetainedMessageAddRequest. Like every field here, it is assigned once in the
     * constructor and read only inside getProviders, so its get() runs only when the map is built.
     */
    @NotNull
    private final Provider<RetainedMessageAddHandler> retainedMessageAdd;
    /**
     * Feeds RetainedMessageRemoveRequest, a different key from RetainedMessageDeleteRequest below,
     * so those two request classes reach two separate handlers.
     */
    @NotNull
    private final Provider<RetainedMessageRemoveHandler> retainedMessageRemove;
    /**
     * Feeds RetainedMessageReplicateAddRequest. The replicate variants of add and remove have
     * their own providers and are not routed to the plain add and remove handlers.
     */
    @NotNull
    private final Provider<RetainedMessageReplicateAddHandler> retainedMessageReplicateAdd;
    @NotNull
    private final Provider<RetainedMessageReplicateRemoveHandler> retainedMessageReplicateRemove;
    /**
     * Feeds RetainedMessagePutAllRequest, a bulk request class with its own entry apart from the
     * single add.
     */
    @NotNull
    private final Provider<RetainedMessagePutAllHandler> retainedMessagePutAll;
    @NotNull
    private final Provider<RetainedMessageDeleteHandler> retainedMessageDelete;
    /**
     * getProviders files this handler under ClusterStateRequest, so a lookup for
     * ClusterStateRequest returns the ClusterNodeStateRequestHandler instance.
     */
    @NotNull
    private final Provider<ClusterNodeStateRequestHandler> clusterNodeState;
    /**
     * Filed under ClusterStateNotification, which must therefore extend Request for that put to
     * compile, even though its name does not end in Request.
     */
    @NotNull
    private final Provider<ClusterStateNotificationHandler> clusterStateNotification;
    /**
     * Filed under the QueryTypes class from app.tag, so QueryTypes must also be a Request subtype
     * for the put to compile.
     */
    @NotNull
    private final Provider<ClusterQueryTypesHandler> clusterQueryTypes;
    @NotNull
    private final Provider<ClusterSyncHandler> clusterSync;
    @NotNull
    private final Provider<ClusterVersionRequestHandler> clusterVersion;
    /**
     * Feeds ClusterStateAllRequest. This is a separate key from ClusterStateRequest, so the two
     * request classes reach different handlers.
     */
    @NotNull
    private final Provider<ClusterStateAllRequestHandler> clusterStateAll;
    @NotNull
    private final Provider<TopicTreeAddHandler> topicTreeAdd;
    @NotNull
    private final Provider<TopicTreeRemoveHandler> topicTreeRemove;
    @NotNull
    private final Provider<TopicTreeReplicateAddHandler> topicTreeReplicateAdd;
    /**
     * Filed under TopicTreeRemoveSubscriptionRequest, which is imported from the messages package
     * rather than app.topictree. Class keys match by identity, so only that exact class finds this
     * handler.
     */
    @NotNull
    private final Provider<TopicTreeReplicateRemoveHandler> topicTreeReplicateRemove;
    /**
     * Feeds TopicTreeBatchedAddReplicationRequest. That class is a different key from
     * TopicTreeReplicateBatchedAddRequest, which is fed by topicTreeReplicateBatchedAdd, so these
     * two similarly named classes reach different handlers.
     */
    @NotNull
    private final Provider<TopicTreeBatchedAddReplicationHandler> topicTreeBatchedAddReplication;
    /**
     * Filed under TopicTreeReplicateSegmentRequest. Lookups go by that request class and not by
     * this field's name.
     */
    @NotNull
    private final Provider<ReplicateSegmentsHandler> replicateSegments;
    /**
     * The batched remove and batched add requests, and the replicate form of each, have four
     * separate providers, so each of the four request classes resolves to its own handler.
     */
    @NotNull
    private final Provider<TopicTreeBatchedRemoveHandler> topicTreeBatchedRemove;
    @NotNull
    private final Provider<TopicTreeReplicateBatchedRemoveHandler> topicTreeReplicateBatchedRemove;
    @NotNull
    private final Provider<TopicTreeBatchedAddHandler> topicTreeBatchedAdd;
    @NotNull
    private final Provider<TopicTreeReplicateBatchedAddHandler> topicTreeReplicateBatchedAdd;
    @NotNull
    private final Provider<RestoreTopicTreeHandler> restoreTopicTree;
    /**
     * The provided type here is TopicTreeRequest from the topictree package. getProviders files
     * the result under TopicTreeRetrieveRequest, which compiles only because that provided type is
     * a RequestHandler.
     */
    @NotNull
    private final Provider<TopicTreeRequest> topicTreeRequest;
    /**
     * Filed under TopicTreeGetRequest, which is imported from the messages package like
     * TopicTreeRemoveSubscriptionRequest.
     */
    @NotNull
    private final Provider<TopicTreeGetSubscribersHandler> topicTreeGetSubscribers;
    /**
     * Subscriber lookups by filter and by topic are two separate request classes, each backed by
     * its own provider and handler.
     */
    @NotNull
    private final Provider<TopicTreeGetSubscriberFilterHandler> topicTreeGetSubscriberFilter;
    @NotNull
    private final Provider<TopicTreeGetSubscriberTopicHandler> topicTreeGetSubscriberTopic;
    /**
     * Feeds ClientSessionGetRequest from app.ext. The cluster.handler types from here to
     * clientDetailGet serve the app.ext request classes.
     */
    @NotNull
    private final Provider<ClientSessionGetRequestHandler> clientSessionGet;
    @NotNull
    private final Provider<ClientConnectedRequestHandler> clientConnected;
    @NotNull
    private final Provider<ClientDisconnectedRequestHandler> clientDisconnected;
    @NotNull
    private final Provider<ClientSessionPutAllRequestHandler> clientSessionPutAll;
    @NotNull
    private final Provider<ClientSessionReplicationRequestHandler> clientSessionReplication;
    /**
     * Filed under FutureRequest from app.ext. A future-typed request class is still an ordinary
     * map key and is looked up like any other.
     */
    @NotNull
    private final Provider<FutureRequestHandler> future;
    @NotNull
    private final Provider<ClientTakeoverRequestHandler> clientTakeover;
    /**
     * Filed under ForceClientDisconnectRequest. The map key is that class, whatever spelling the
     * field and handler use.
     */
    @NotNull
    private final Provider<ForcedClientDisconnectRequestHandler> forcedClientDisconnect;
    /**
     * ConnectedClientsRequest has its own entry, separate from ConnectedClientIdsRequest and from
     * CheckConnectedClientsRequest, and each reaches a different handler.
     */
    @NotNull
    private final Provider<ConnectedClientsRequestHandler> connectedClients;
    @NotNull
    private final Provider<ConnectedClientIdsRequestHandler> connectedClientIds;
    @NotNull
    private final Provider<ClientConnectionInfoRequestHandler> clientConnectionInfo;
    /**
     * AllClientsRequest is a separate key from AllClientSessionsChunkRequest, which is fed by
     * allClientsChunk, so whole and chunked client requests reach different handlers.
     */
    @NotNull
    private final Provider<AllClientsRequestHandler> allClients;
    /**
     * Offline and online client info are two request classes with two providers, so one handler is
     * never asked to serve both.
     */
    @NotNull
    private final Provider<OfflineClientInfoHandler> offlineClientInfo;
    @NotNull
    private final Provider<OnlineClientInfoHandler> onlineClientInfo;
    @NotNull
    private final Provider<SessionReceiverHandler> sessionReceiver;
    @NotNull
    private final Provider<SessionsExistHandler> sessionsExist;
    /**
     * Filed under ClientSessionRemoveRequest from app.ext.
     */
    @NotNull
    private final Provider<ClientSessionRemoveHandler> clientSessionRemove;
    @NotNull
    private final Provider<ClientDetailGetRequestHandler> clientDetailGet;
    /**
     * Filed under NodeSummaryType from app.node. That class must extend Request for the put in
     * getProviders to compile.
     */
    @NotNull
    private final Provider<BackupLogSummaryHandler> backupLogSummary;
    /**
     * The provided type BackupLogCategory is filed under NodeEntriesType, so both
     * BackupLogCategory being a RequestHandler and NodeEntriesType being a Request are required at
     * compile time.
     */
    @NotNull
    private final Provider<BackupLogCategory> backupLogCategory;
    @NotNull
    private final Provider<ClientSessionSubscriptionsHandler> clientSessionSubscriptions;
    @NotNull
    private final Provider<ClientSessionSubscriptionAddHandler> clientSessionSubscriptionAdd;
    /**
     * Filed under the LabeledLocator class from app.model, which must be a Request subtype.
     */
    @NotNull
    private final Provider<LabeledLocatorHandler> labeledLocator;
    /**
     * The add-replication and remove-replication subscription requests each get their own handler,
     * apart from the plain add and remove handlers.
     */
    @NotNull
    private final Provider<ClientSessionSubscriptionAddReplicationHandler> clientSessionSubscriptionAddReplication;
    @NotNull
    private final Provider<ClientSessionSubscriptionRemoveReplicationHandler> clientSessionSubscriptionRemoveReplication;
    @NotNull
    private final Provider<SessionSubscriptionHandler> sessionSubscription;
    @NotNull
    private final Provider<ClientSessionSubscriptionRemoveHandler> clientSessionSubscriptionRemove;
    /**
     * Filed under SubscriptionBatchedRemoveRequest from app.model.
     */
    @NotNull
    private final Provider<SubscriptionBatchedRemoveHandler> subscriptionBatchedRemove;
    @NotNull
    private final Provider<ClientSessionSubscriptionBatchedAddHandler> clientSessionSubscriptionBatchedAdd;
    @NotNull
    private final Provider<ClientSessionSubscriptionBatchedAddReplicationHandler> clientSessionSubscriptionBatchedAddReplication;
    @NotNull
    private final Provider<SubscriptionRetrieveHandler> subscriptionRetrieve;
    @NotNull
    private final Provider<SubscriptionLookupHandler> subscriptionLookup;
    /**
     * Declared among the subscription providers but filed under SharedInflightResetRequest from
     * the queue package. Map placement does not depend on where the field or its put appears.
     */
    @NotNull
    private final Provider<SharedInflightResetHandler> sharedInflightReset;
    @NotNull
    private final Provider<SubscriptionClearHandler> subscriptionClear;
    /**
     * Filed under ClusterPublishRequest from app.list, so cluster publish requests reach
     * PublishDeduplicationRequestHandler.
     */
    @NotNull
    private final Provider<PublishDeduplicationRequestHandler> publishDeduplication;
    /**
     * Filed under BatchedPublishRequest, a separate key from ClusterPublishRequest.
     */
    @NotNull
    private final Provider<BatchPublishRequestHandler> batchPublish;
    /**
     * Filed under QueueAddReplicationRequest, so that queue request class reaches
     * MessageSendHandler.
     */
    @NotNull
    private final Provider<MessageSendHandler> messageSend;
    /**
     * Filed under QueueUnregisterRequest, so that class reaches PublishAvailableHandler.
     */
    @NotNull
    private final Provider<PublishAvailableHandler> publishAvailable;
    /**
     * Filed under FetchMessagesRequest from the queue package.
     */
    @NotNull
    private final Provider<FetchMessagesRequestHandler> fetchMessages;
    /**
     * Filed under RemoveRequest from the queue package. That class is distinct from
     * QueueRemoveRequest, which the queue replica handler serves.
     */
    @NotNull
    private final Provider<VersionedRequestHandler> versionedRequest;
    /**
     * Filed under QueuePubrelRequest, and its replication form QueuePubrelReplicationRequest goes
     * to the update provider. The two are separate keys.
     */
    @NotNull
    private final Provider<UpdateOrRemoveHandler> updateOrRemove;
    /**
     * Filed under QueueRemoteRequest.
     */
    @NotNull
    private final Provider<RemoteRequestHandler> remoteRequest;
    /**
     * Filed under QueuePubrelReplicationRequest. The field name update is an ordinary identifier,
     * and update.get() calls Provider.get on it.
     */
    @NotNull
    private final Provider<UpdateHandler> update;
    @NotNull
    private final Provider<SwappedUpdateHandler> swappedUpdate;
    /**
     * Filed under SubscriptionRequest from the queue package. That is a different class, and so a
     * different key, from any subscription request in app.model.
     */
    @NotNull
    private final Provider<SubscriptionHandler> subscription;
    @NotNull
    private final Provider<InflightMessagesHandler> inflightMessages;
    /**
     * Filed under the unsuffixed QueueReplicateAllRequest. The suffixed replicate-all classes each
     * have a separate provider.
     */
    @NotNull
    private final Provider<QueuePutAllReceiver> queuePutAllReceiver;
    @NotNull
    private final Provider<SharedPublishAvailableReceiver> sharedPublishAvailable;
    /**
     * Filed under SharedMessagesRequest.
     */
    @NotNull
    private final Provider<ListQueryHandler> listQuery;
    /**
     * Filed under QueueSharedRemoveRequest, which is a different key from its replication form
     * handled through attributeKey.
     */
    @NotNull
    private final Provider<VoidRequestHandler> voidRequest;
    /**
     * Filed under QueueRemovalRequest, a different class from both RemoveRequest and
     * QueueRemoveRequest.
     */
    @NotNull
    private final Provider<RemovalHandler> removal;
    /**
     * The provided type AttributeKey2 is filed under QueueSharedRemoveReplicationRequest, so
     * AttributeKey2 must be a RequestHandler for that put to compile.
     */
    @NotNull
    private final Provider<AttributeKey2> attributeKey;
    /**
     * Filed under QueuePutRequest.
     */
    @NotNull
    private final Provider<ClientPutHandler> clientPut;
    /**
     * Filed under ClientQueueRequest from the queue package.
     */
    @NotNull
    private final Provider<ClientRequestHandler> clientRequest;
    /**
     * Filed under QueueAddRequest, separate from QueueAddReplicationRequest, which is served
     * through messageSend.
     */
    @NotNull
    private final Provider<SingleMessageSendHandler> singleMessageSend;
    /**
     * Filed under QueueReplicateAllRequest41.
     */
    @NotNull
    private final Provider<ClientQueuePutAllBatchHandler> clientQueuePutAllBatch;
    /**
     * Filed under QueueBatchedAddRequest, while QueueBatchedAddReplicationRequest goes to
     * messageListSendAsync. The plain and replication batched adds are separate keys.
     */
    @NotNull
    private final Provider<MessageListSendHandler> messageListSend;
    @NotNull
    private final Provider<MessageListSendAsyncHandler> messageListSendAsync;
    /**
     * Filed under QueueReplicateAllRequest40.
     */
    @NotNull
    private final Provider<ClientQueuePutAllHandler> clientQueuePutAll;
    /**
     * Filed under QueueReplicateAllRequest421. Each of the four replicate-all classes (unsuffixed,
     * 40, 41, 421) has exactly one entry, each backed by a different provider.
     */
    @NotNull
    private final Provider<ClientQueuePutAllSingleHandler> clientQueuePutAllSingle;
    /**
     * Filed under AttributeDeleteRequest from app.holder, so that class reaches
     * ByteArrayRequestHandler.
     */
    @NotNull
    private final Provider<ByteArrayRequestHandler> byteArray;
    /**
     * Filed under AttributeReplicateDeleteRequest, so that class reaches WriteRequestHandler.
     */
    @NotNull
    private final Provider<WriteRequestHandler> write;
    /**
     * Filed under AttributeReplicateStoreRequest, so that class reaches UpdateRequestHandler.
     */
    @NotNull
    private final Provider<UpdateRequestHandler> attributeUpdate;
    /**
     * Filed under AttributeRetrieveRequest, so that class reaches RemoveRequestHandler.
     */
    @NotNull
    private final Provider<RemoveRequestHandler> remove;
    /**
     * Filed under the ReadResult class from app.holder, which must extend Request for the put to
     * compile.
     */
    @NotNull
    private final Provider<AttributeReplicationBatchHandler> attributeReplicationBatch;
    /**
     * Filed under AttributeStoreRequest, so that class reaches AttributeDeleteRequestHandler.
     */
    @NotNull
    private final Provider<AttributeDeleteRequestHandler> attributeDelete;
    /**
     * Filed under AttributeStoreIfNewerRequest, a separate key from AttributeStoreRequest.
     */
    @NotNull
    private final Provider<AttributeStoreRequestHandler> attributeStore;
    /**
     * Filed under AttributeRetrieveAttributeRequest. A field named get is legal next to the
     * Provider method get, and get.get() in getProviders reads this field and then calls its
     * get().
     */
    @NotNull
    private final Provider<GetRequestHandler> get;
    @NotNull
    private final Provider<ClientSessionSetTtlRequestHandler> clientSessionSetTtl;
    /**
     * Filed under ClientSessionSyncRequest from app.sync.model.
     */
    @NotNull
    private final Provider<ClientSessionSyncHandler> clientSessionSync;
    /**
     * Filed under InvalidateSharedSubscriptionCacheRequest from app.model.
     */
    @NotNull
    private final Provider<InvalidateSharedSubscriptionCacheHandler> invalidateSharedSubscriptionCache;
    /**
     * The five trace request classes (batch, clean-up chunk, chunk, recording, file list) each map
     * to a separate provider from the tracing package.
     */
    @NotNull
    private final Provider<TraceRecordingBatchHandler> traceRecordingBatch;
    @NotNull
    private final Provider<TraceCleanUpChunkHandler> traceCleanUpChunk;
    @NotNull
    private final Provider<TraceChunkHandler> traceChunk;
    @NotNull
    private final Provider<TraceRecordingRequestHandler> traceRecording;
    @NotNull
    private final Provider<TraceFileListHandler> traceFileList;
    /**
     * The three license request classes each have their own provider. The constructor takes
     * licenseStatus before the config providers and licenseCheck after them, which does not matter
     * to type-based injection.
     */
    @NotNull
    private final Provider<LicenseCheckRequestHandler> licenseCheck;
    @NotNull
    private final Provider<LicenseInfoHandler> licenseInfo;
    @NotNull
    private final Provider<LicenseStatusHandler> licenseStatus;
    /**
     * Filed under RequestLogRequest from the request package, the same package as the Request base
     * type.
     */
    @NotNull
    private final Provider<RequestLogHandler> requestLog;
    /**
     * Filed under ConfigRequest from app.settings. ConfigUpdateRequest and ConfigResetRequest go
     * to the next two providers.
     */
    @NotNull
    private final Provider<ConfigHandler> config;
    @NotNull
    private final Provider<ConfigUpdateHandler> configUpdate;
    @NotNull
    private final Provider<ConfigResetHandler> configReset;
    /**
     * Filed under MessageRequest from app.message.request.
     */
    @NotNull
    private final Provider<MessageRequestHandler> messageRequest;
    /**
     * Filed under IncomingMessageFlowPutRequest from message.flow, so that class reaches
     * FlowDeleteHandler.
     */
    @NotNull
    private final Provider<FlowDeleteHandler> flowDelete;
    /**
     * Filed under FlowFetchRequest from message.flow.
     */
    @NotNull
    private final Provider<FlowFetchHandler> flowFetch;
    /**
     * Filed under IncomingMessageFlowReplicateAllRequest, so that class reaches FlowPutAllHandler.
     */
    @NotNull
    private final Provider<FlowPutAllHandler> flowPutAll;
    @NotNull
    private final Provider<BackupRestoreHandler> backupRestore;
    @NotNull
    private final Provider<BackupCancelHandler> backupCancel;
    /**
     * Filed under BackupFileRequest from app.export.
     */
    @NotNull
    private final Provider<FileChunkHandler> fileChunk;
    @NotNull
    private final Provider<BackupDeleteHandler> backupDelete;
    @NotNull
    private final Provider<BackupListHandler> backupList;
    /**
     * Filed under DataExportFinishedRequest, so that class reaches BackupTriggerHandler.
     */
    @NotNull
    private final Provider<BackupTriggerHandler> backupTrigger;
    /**
     * Filed under AllSubscribersRequest from app.model.
     */
    @NotNull
    private final Provider<AllSubscribersHandler> allSubscribers;
    /**
     * Filed under AllClientSessionsChunkRequest from app.ext.
     */
    @NotNull
    private final Provider<AllClientsChunkRequestHandler> allClientsChunk;
    /**
     * BackupStateRequest and BackupStatusRequest are two keys with two providers, so state and
     * status requests reach different handlers.
     */
    @NotNull
    private final Provider<BackupStateHandler> backupState;
    @NotNull
    private final Provider<BackupStatusHandler> backupStatus;
    /**
     * Filed under ExportQuery from app.export, which must be a Request subtype.
     */
    private final Provider<ExportQueryHandler> exportQuery;
    /**
     * Filed under ImportStatusMessage from app.export, which must also extend Request.
     */
    private final Provider<ImportStatusHandler> importStatus;
    /**
     * Filed under CheckConnectedClientsRequest, a separate key from CheckClientConnectedRequest
     * below.
     */
    @NotNull
    private final Provider<CheckConnectedClientsRequestHandler> checkConnectedClients;
    @NotNull
    private final Provider<CheckClientConnectedRequestHandler> checkClientConnected;
    /**
     * The only provider used for more than one key. getProviders calls its get() four times, for
     * QueueAcknowledgeRequest, QueuePubrelAddRequest, QueueRemoveRequest and
     * QueueRemoveAllQos0Request.
     */
    private final Provider<QueueReplicaHandler> queueReplica;
    /**
     * Filed under ForwardRequest from app.ext.
     */
    private final Provider<ForwardRequestHandler> forward;
    /**
     * Filed under ClientStateQuery from app.ext.
     */
    private final Provider<ClientStateQueryHandler> clientState;

    @Inject
    public ProviderRegistry(
            @NotNull final Provider<RetainedMessageGetHandler> retainedMessageGet,
            @NotNull final Provider<RetainedMessageAddHandler> retainedMessageAdd,
            @NotNull final Provider<RetainedMessageRemoveHandler> retainedMessageRemove,
            @NotNull final Provider<RetainedMessageReplicateAddHandler> retainedMessageReplicateAdd,
            @NotNull final Provider<RetainedMessageReplicateRemoveHandler> retainedMessageReplicateRemove,
            @NotNull final Provider<RetainedMessagePutAllHandler> retainedMessagePutAll,
            @NotNull final Provider<RetainedMessageDeleteHandler> retainedMessageDelete,
            @NotNull final Provider<ClusterNodeStateRequestHandler> clusterNodeState,
            @NotNull final Provider<ClusterStateNotificationHandler> clusterStateNotification,
            @NotNull final Provider<ClusterQueryTypesHandler> clusterQueryTypes,
            @NotNull final Provider<ClusterSyncHandler> clusterSync,
            @NotNull final Provider<ClusterVersionRequestHandler> clusterVersion,
            @NotNull final Provider<ClusterStateAllRequestHandler> clusterStateAll,
            @NotNull final Provider<TopicTreeAddHandler> topicTreeAdd,
            @NotNull final Provider<TopicTreeRemoveHandler> topicTreeRemove,
            @NotNull final Provider<TopicTreeReplicateAddHandler> topicTreeReplicateAdd,
            @NotNull final Provider<TopicTreeReplicateRemoveHandler> topicTreeReplicateRemove,
            @NotNull final Provider<TopicTreeBatchedAddReplicationHandler> topicTreeBatchedAddReplication,
            @NotNull final Provider<ReplicateSegmentsHandler> replicateSegments,
            @NotNull final Provider<TopicTreeBatchedRemoveHandler> topicTreeBatchedRemove,
            @NotNull final Provider<TopicTreeReplicateBatchedRemoveHandler> topicTreeReplicateBatchedRemove,
            @NotNull final Provider<TopicTreeBatchedAddHandler> topicTreeBatchedAdd,
            @NotNull final Provider<TopicTreeReplicateBatchedAddHandler> topicTreeReplicateBatchedAdd,
            @NotNull final Provider<RestoreTopicTreeHandler> restoreTopicTree,
            @NotNull final Provider<TopicTreeRequest> topicTreeRequest,
            @NotNull final Provider<TopicTreeGetSubscribersHandler> topicTreeGetSubscribers,
            @NotNull final Provider<TopicTreeGetSubscriberFilterHandler> topicTreeGetSubscriberFilter,
            @NotNull final Provider<TopicTreeGetSubscriberTopicHandler> topicTreeGetSubscriberTopic,
            @NotNull final Provider<ClientSessionGetRequestHandler> clientSessionGet,
            @NotNull final Provider<ClientConnectedRequestHandler> clientConnected,
            @NotNull final Provider<ClientDisconnectedRequestHandler> clientDisconnected,
            @NotNull final Provider<ClientSessionPutAllRequestHandler> clientSessionPutAll,
            @NotNull final Provider<ClientSessionReplicationRequestHandler> clientSessionReplication,
            @NotNull final Provider<FutureRequestHandler> future,
            @NotNull final Provider<ClientTakeoverRequestHandler> clientTakeover,
            @NotNull final Provider<ForcedClientDisconnectRequestHandler> forcedClientDisconnect,
            @NotNull final Provider<ConnectedClientsRequestHandler> connectedClients,
            @NotNull final Provider<ConnectedClientIdsRequestHandler> connectedClientIds,
            @NotNull final Provider<ClientConnectionInfoRequestHandler> clientConnectionInfo,
            @NotNull final Provider<AllClientsRequestHandler> allClients,
            @NotNull final Provider<OfflineClientInfoHandler> offlineClientInfo,
            @NotNull final Provider<OnlineClientInfoHandler> onlineClientInfo,
            @NotNull final Provider<SessionReceiverHandler> sessionReceiver,
            @NotNull final Provider<SessionsExistHandler> sessionsExist,
            @NotNull final Provider<ClientSessionRemoveHandler> clientSessionRemove,
            @NotNull final Provider<ClientDetailGetRequestHandler> clientDetailGet,
            @NotNull final Provider<BackupLogSummaryHandler> backupLogSummary,
            @NotNull final Provider<BackupLogCategory> backupLogCategory,
            @NotNull final Provider<ClientSessionSubscriptionsHandler> clientSessionSubscriptions,
            @NotNull final Provider<ClientSessionSubscriptionAddHandler> clientSessionSubscriptionAdd,
            @NotNull final Provider<LabeledLocatorHandler> labeledLocator,
            @NotNull final Provider<ClientSessionSubscriptionAddReplicationHandler> clientSessionSubscriptionAddReplication,
            @NotNull final Provider<ClientSessionSubscriptionRemoveReplicationHandler> clientSessionSubscriptionRemoveReplication,
            @NotNull final Provider<SessionSubscriptionHandler> sessionSubscription,
            @NotNull final Provider<ClientSessionSubscriptionRemoveHandler> clientSessionSubscriptionRemove,
            @NotNull final Provider<SubscriptionBatchedRemoveHandler> subscriptionBatchedRemove,
            @NotNull final Provider<ClientSessionSubscriptionBatchedAddHandler> clientSessionSubscriptionBatchedAdd,
            @NotNull final Provider<ClientSessionSubscriptionBatchedAddReplicationHandler> clientSessionSubscriptionBatchedAddReplication,
            @NotNull final Provider<SubscriptionRetrieveHandler> subscriptionRetrieve,
            @NotNull final Provider<SubscriptionLookupHandler> subscriptionLookup,
            @NotNull final Provider<SharedInflightResetHandler> sharedInflightReset,
            @NotNull final Provider<SubscriptionClearHandler> subscriptionClear,
            @NotNull final Provider<PublishDeduplicationRequestHandler> publishDeduplication,
            @NotNull final Provider<BatchPublishRequestHandler> batchPublish,
            @NotNull final Provider<MessageSendHandler> messageSend,
            @NotNull final Provider<PublishAvailableHandler> publishAvailable,
            @NotNull final Provider<FetchMessagesRequestHandler> fetchMessages,
            @NotNull final Provider<VersionedRequestHandler> versionedRequest,
            @NotNull final Provider<UpdateOrRemoveHandler> updateOrRemove,
            @NotNull final Provider<RemoteRequestHandler> remoteRequest,
            @NotNull final Provider<UpdateHandler> update,
            @NotNull final Provider<SwappedUpdateHandler> swappedUpdate,
            @NotNull final Provider<SubscriptionHandler> subscription,
            @NotNull final Provider<InflightMessagesHandler> inflightMessages,
            @NotNull final Provider<QueuePutAllReceiver> queuePutAllReceiver,
            @NotNull final Provider<SharedPublishAvailableReceiver> sharedPublishAvailable,
            @NotNull final Provider<ListQueryHandler> listQuery,
            @NotNull final Provider<VoidRequestHandler> voidRequest,
            @NotNull final Provider<RemovalHandler> removal,
            @NotNull final Provider<AttributeKey2> attributeKey,
            @NotNull final Provider<ClientPutHandler> clientPut,
            @NotNull final Provider<ClientRequestHandler> clientRequest,
            @NotNull final Provider<SingleMessageSendHandler> singleMessageSend,
            @NotNull final Provider<ClientQueuePutAllBatchHandler> clientQueuePutAllBatch,
            @NotNull final Provider<MessageListSendHandler> messageListSend,
            @NotNull final Provider<MessageListSendAsyncHandler> messageListSendAsync,
            @NotNull final Provider<ClientQueuePutAllHandler> clientQueuePutAll,
            @NotNull final Provider<ClientQueuePutAllSingleHandler> clientQueuePutAllSingle,
            @NotNull final Provider<ByteArrayRequestHandler> byteArray,
            @NotNull final Provider<WriteRequestHandler> write,
            @NotNull final Provider<UpdateRequestHandler> attributeUpdate,
            @NotNull final Provider<RemoveRequestHandler> remove,
            @NotNull final Provider<AttributeReplicationBatchHandler> attributeReplicationBatch,
            @NotNull final Provider<AttributeDeleteRequestHandler> attributeDelete,
            @NotNull final Provider<AttributeStoreRequestHandler> attributeStore,
            @NotNull final Provider<GetRequestHandler> get,
            @NotNull final Provider<ClientSessionSetTtlRequestHandler> clientSessionSetTtl,
            @NotNull final Provider<ClientSessionSyncHandler> clientSessionSync,
            @NotNull final Provider<InvalidateSharedSubscriptionCacheHandler> invalidateSharedSubscriptionCache,
            @NotNull final Provider<TraceRecordingBatchHandler> traceRecordingBatch,
            @NotNull final Provider<TraceCleanUpChunkHandler> traceCleanUpChunk,
            @NotNull final Provider<TraceChunkHandler> traceChunk,
            @NotNull final Provider<TraceRecordingRequestHandler> traceRecording,
            @NotNull final Provider<TraceFileListHandler> traceFileList,
            @NotNull final Provider<LicenseStatusHandler> licenseStatus,
            @NotNull final Provider<ConfigHandler> config,
            @NotNull final Provider<ConfigUpdateHandler> configUpdate,
            @NotNull final Provider<ConfigResetHandler> configReset,
            @NotNull final Provider<LicenseCheckRequestHandler> licenseCheck,
            @NotNull final Provider<LicenseInfoHandler> licenseInfo,
            @NotNull final Provider<RequestLogHandler> requestLog,
            @NotNull final Provider<MessageRequestHandler> messageRequest,
            @NotNull final Provider<FlowDeleteHandler> flowDelete,
            @NotNull final Provider<FlowFetchHandler> flowFetch,
            @NotNull final Provider<FlowPutAllHandler> flowPutAll,
            @NotNull final Provider<BackupCancelHandler> backupCancel,
            @NotNull final Provider<BackupRestoreHandler> backupRestore,
            @NotNull final Provider<FileChunkHandler> fileChunk,
            @NotNull final Provider<BackupDeleteHandler> backupDelete,
            @NotNull final Provider<BackupListHandler> backupList,
            @NotNull final Provider<BackupTriggerHandler> backupTrigger,
            @NotNull final Provider<BackupStateHandler> backupState,
            @NotNull final Provider<BackupStatusHandler> backupStatus,
            @NotNull final Provider<ExportQueryHandler> exportQuery,
            @NotNull final Provider<ImportStatusHandler> importStatus,
            @NotNull final Provider<AllSubscribersHandler> allSubscribers,
            @NotNull final Provider<AllClientsChunkRequestHandler> allClientsChunk,
            @NotNull final Provider<CheckConnectedClientsRequestHandler> checkConnectedClients,
            @NotNull final Provider<CheckClientConnectedRequestHandler> checkClientConnected,
            @NotNull final Provider<QueueReplicaHandler> queueReplica,
            @NotNull final Provider<ForwardRequestHandler> forward,
            @NotNull final Provider<ClientStateQueryHandler> clientState) {
        // Each assignment stores only the Provider. Calling get() here would obtain every handler
        // while the registry is being constructed; as written, that happens in getProviders.
        this.retainedMessageGet = retainedMessageGet;
        this.retainedMessageAdd = retainedMessageAdd;
        this.retainedMessageRemove = retainedMessageRemove;
        this.retainedMessageReplicateAdd = retainedMessageReplicateAdd;
        this.retainedMessageReplicateRemove = retainedMessageReplicateRemove;
        this.retainedMessagePutAll = retainedMessagePutAll;
        this.retainedMessageDelete = retainedMessageDelete;
        this.clusterNodeState = clusterNodeState;
        this.clusterStateNotification = clusterStateNotification;
        this.clusterQueryTypes = clusterQueryTypes;
        this.clusterSync = clusterSync;
        this.clusterVersion = clusterVersion;
        this.clusterStateAll = clusterStateAll;
        this.topicTreeAdd = topicTreeAdd;
        this.topicTreeRemove = topicTreeRemove;
        this.topicTreeReplicateAdd = topicTreeReplicateAdd;
        this.topicTreeReplicateRemove = topicTreeReplicateRemove;
        this.topicTreeBatchedAddReplication = topicTreeBatchedAddReplication;
        this.replicateSegments = replicateSegments;
        this.topicTreeBatchedRemove = topicTreeBatchedRemove;
        this.topicTreeReplicateBatchedRemove = topicTreeReplicateBatchedRemove;
        this.topicTreeBatchedAdd = topicTreeBatchedAdd;
        this.topicTreeReplicateBatchedAdd = topicTreeReplicateBatchedAdd;
        this.restoreTopicTree = restoreTopicTree;
        this.topicTreeRequest = topicTreeRequest;
        this.topicTreeGetSubscribers = topicTreeGetSubscribers;
        this.topicTreeGetSubscriberFilter = topicTreeGetSubscriberFilter;
        this.topicTreeGetSubscriberTopic = topicTreeGetSubscriberTopic;
        this.clientSessionGet = clientSessionGet;
        this.clientConnected = clientConnected;
        this.clientDisconnected = clientDisconnected;
        this.clientSessionPutAll = clientSessionPutAll;
        this.clientSessionReplication = clientSessionReplication;
        this.future = future;
        this.clientTakeover = clientTakeover;
        this.forcedClientDisconnect = forcedClientDisconnect;
        this.connectedClients = connectedClients;
        this.connectedClientIds = connectedClientIds;
        this.clientConnectionInfo = clientConnectionInfo;
        this.allClients = allClients;
        this.offlineClientInfo = offlineClientInfo;
        this.onlineClientInfo = onlineClientInfo;
        this.sessionReceiver = sessionReceiver;
        this.sessionsExist = sessionsExist;
        this.clientSessionRemove = clientSessionRemove;
        this.clientDetailGet = clientDetailGet;
        // Assignment order carries no meaning. Each line writes a different final field exactly
        // once, as Java's definite-assignment rule for final fields requires.
        this.backupLogCategory = backupLogCategory;
        this.backupLogSummary = backupLogSummary;
        this.clientSessionSubscriptions = clientSessionSubscriptions;
        this.clientSessionSubscriptionAdd = clientSessionSubscriptionAdd;
        this.labeledLocator = labeledLocator;
        this.clientSessionSubscriptionAddReplication = clientSessionSubscriptionAddReplication;
        this.clientSessionSubscriptionRemoveReplication = clientSessionSubscriptionRemoveReplication;
        this.sessionSubscription = sessionSubscription;
        this.clientSessionSubscriptionRemove = clientSessionSubscriptionRemove;
        this.subscriptionBatchedRemove = subscriptionBatchedRemove;
        this.clientSessionSubscriptionBatchedAdd = clientSessionSubscriptionBatchedAdd;
        this.clientSessionSubscriptionBatchedAddReplication = clientSessionSubscriptionBatchedAddReplication;
        this.subscriptionRetrieve = subscriptionRetrieve;
        this.subscriptionLookup = subscriptionLookup;
        this.sharedInflightReset = sharedInflightReset;
        this.subscriptionClear = subscriptionClear;
        this.publishDeduplication = publishDeduplication;
        this.batchPublish = batchPublish;
        this.messageSend = messageSend;
        this.publishAvailable = publishAvailable;
        this.fetchMessages = fetchMessages;
        this.versionedRequest = versionedRequest;
        this.updateOrRemove = updateOrRemove;
        this.remoteRequest = remoteRequest;
        this.update = update;
        this.swappedUpdate = swappedUpdate;
        this.subscription = subscription;
        this.inflightMessages = inflightMessages;
        this.queuePutAllReceiver = queuePutAllReceiver;
        this.sharedPublishAvailable = sharedPublishAvailable;
        this.listQuery = listQuery;
        this.voidRequest = voidRequest;
        this.removal = removal;
        this.attributeKey = attributeKey;
        this.clientPut = clientPut;
        this.clientRequest = clientRequest;
        this.singleMessageSend = singleMessageSend;
        this.clientQueuePutAllBatch = clientQueuePutAllBatch;
        this.messageListSend = messageListSend;
        this.messageListSendAsync = messageListSendAsync;
        this.clientQueuePutAll = clientQueuePutAll;
        this.clientQueuePutAllSingle = clientQueuePutAllSingle;
        this.byteArray = byteArray;
        this.write = write;
        this.attributeUpdate = attributeUpdate;
        this.remove = remove;
        this.attributeReplicationBatch = attributeReplicationBatch;
        this.attributeDelete = attributeDelete;
        this.attributeStore = attributeStore;
        this.get = get;
        this.clientSessionSetTtl = clientSessionSetTtl;
        this.clientSessionSync = clientSessionSync;
        this.invalidateSharedSubscriptionCache = invalidateSharedSubscriptionCache;
        this.traceRecordingBatch = traceRecordingBatch;
        this.traceCleanUpChunk = traceCleanUpChunk;
        this.traceChunk = traceChunk;
        this.traceRecording = traceRecording;
        this.traceFileList = traceFileList;
        this.licenseStatus = licenseStatus;
        this.config = config;
        this.configUpdate = configUpdate;
        this.configReset = configReset;
        this.licenseCheck = licenseCheck;
        this.licenseInfo = licenseInfo;
        this.requestLog = requestLog;
        this.messageRequest = messageRequest;
        this.flowDelete = flowDelete;
        this.flowFetch = flowFetch;
        this.flowPutAll = flowPutAll;
        this.backupRestore = backupRestore;
        this.backupCancel = backupCancel;
        this.fileChunk = fileChunk;
        this.backupDelete = backupDelete;
        this.backupList = backupList;
        this.backupTrigger = backupTrigger;
        this.allSubscribers = allSubscribers;
        this.backupState = backupState;
        this.backupStatus = backupStatus;
        this.exportQuery = exportQuery;
        this.importStatus = importStatus;
        this.allClientsChunk = allClientsChunk;
        this.checkConnectedClients = checkConnectedClients;
        this.checkClientConnected = checkClientConnected;
        // One stored provider is enough for the four queue request classes that share this handler
        // type, because getProviders reads the field once per key.
        this.queueReplica = queueReplica;
        this.forward = forward;
        this.clientState = clientState;
    }

    /**
     * Each call builds a new map, so two calls return two independent maps, and the registry keeps
     * no reference to either. Each stored provider's get() runs during the call, in put order. If
     * one throws, the exception propagates and the partly filled map is discarded. Keys are exact
     * Class objects, so looking up a subclass of a listed request class returns null.
     */
    public @NotNull ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> getProviders() {
        // ConcurrentHashMap rejects null values, so if any provider's get() returned null, its put
        // would throw NullPointerException and no map would be returned. The map also allows
        // lookups from several threads while entries change.
        final ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> providers = new ConcurrentHashMap<>();
        // No request class is put twice in this method, so no later put replaces an earlier entry.
        // Adding a second put for a class already listed would keep only the last handler, because
        // put overwrites.
        providers.put(RetainedMessageGetRequest.class, retainedMessageGet.get());
        providers.put(RetainedMessageAddRequest.class, retainedMessageAdd.get());
        providers.put(RetainedMessageRemoveRequest.class, retainedMessageRemove.get());
        providers.put(RetainedMessageReplicateAddRequest.class, retainedMessageReplicateAdd.get());
        providers.put(RetainedMessageReplicateRemoveRequest.class, retainedMessageReplicateRemove.get());
        providers.put(RetainedMessagePutAllRequest.class, retainedMessagePutAll.get());
        providers.put(RetainedMessageDeleteRequest.class, retainedMessageDelete.get());
        // A lookup for ClusterStateRequest returns the ClusterNodeStateRequestHandler instance,
        // and one for QueryTypes returns ClusterQueryTypesHandler. Keys are request classes, not
        // handler names.
        providers.put(ClusterStateRequest.class, clusterNodeState.get());
        providers.put(ClusterStateNotification.class, clusterStateNotification.get());
        providers.put(QueryTypes.class, clusterQueryTypes.get());
        providers.put(ClusterSyncRequest.class, clusterSync.get());
        providers.put(ClusterVersionRequest.class, clusterVersion.get());
        providers.put(ClusterStateAllRequest.class, clusterStateAll.get());
        providers.put(TopicTreeAddRequest.class, topicTreeAdd.get());
        providers.put(TopicTreeRemoveRequest.class, topicTreeRemove.get());
        providers.put(TopicTreeReplicateAddRequest.class, topicTreeReplicateAdd.get());
        // This key comes from the messages package, so a same-named class in app.topictree would
        // be a different key and would find nothing.
        providers.put(TopicTreeRemoveSubscriptionRequest.class, topicTreeReplicateRemove.get());
        providers.put(TopicTreeBatchedAddReplicationRequest.class, topicTreeBatchedAddReplication.get());
        providers.put(TopicTreeReplicateSegmentRequest.class, replicateSegments.get());
        providers.put(TopicTreeBatchedRemoveRequest.class, topicTreeBatchedRemove.get());
        providers.put(TopicTreeReplicateBatchedRemoveRequest.class, topicTreeReplicateBatchedRemove.get());
        providers.put(TopicTreeBatchedAddRequest.class, topicTreeBatchedAdd.get());
        providers.put(TopicTreeReplicateBatchedAddRequest.class, topicTreeReplicateBatchedAdd.get());
        providers.put(RestoreTopicTreeRequest.class, restoreTopicTree.get());
        // TopicTreeRetrieveRequest maps to the object from the TopicTreeRequest provider, and
        // TopicTreeGetRequest on the next line maps to the subscribers handler.
        providers.put(TopicTreeRetrieveRequest.class, topicTreeRequest.get());
        providers.put(TopicTreeGetRequest.class, topicTreeGetSubscribers.get());
        providers.put(TopicTreeGetSubscriberFilterRequest.class, topicTreeGetSubscriberFilter.get());
        providers.put(TopicTreeGetSubscriberTopicRequest.class, topicTreeGetSubscriberTopic.get());
        providers.put(ClientSessionGetRequest.class, clientSessionGet.get());
        providers.put(ClientConnectedRequest.class, clientConnected.get());
        providers.put(ClientDisconnectedRequest.class, clientDisconnected.get());
        providers.put(ClientSessionPutAllRequest.class, clientSessionPutAll.get());
        providers.put(ClientSessionReplicationRequest.class, clientSessionReplication.get());
        providers.put(FutureRequest.class, future.get());
        providers.put(ClientTakeoverRequest.class, clientTakeover.get());
        providers.put(ForceClientDisconnectRequest.class, forcedClientDisconnect.get());
        providers.put(ConnectedClientsRequest.class, connectedClients.get());
        providers.put(ConnectedClientIdsRequest.class, connectedClientIds.get());
        providers.put(ClientConnectionInfoRequest.class, clientConnectionInfo.get());
        providers.put(AllClientsRequest.class, allClients.get());
        providers.put(OfflineClientInfoRequest.class, offlineClientInfo.get());
        providers.put(OnlineClientInfoRequest.class, onlineClientInfo.get());
        providers.put(SessionReceiverRequest.class, sessionReceiver.get());
        providers.put(SessionsExistRequest.class, sessionsExist.get());
        providers.put(ClientSessionRemoveRequest.class, clientSessionRemove.get());
        providers.put(ClientDetailGetRequest.class, clientDetailGet.get());
        // Both node keys are backed by backup-log handlers: NodeSummaryType by the summary handler
        // and NodeEntriesType by the category provider.
        providers.put(NodeSummaryType.class, backupLogSummary.get());
        providers.put(NodeEntriesType.class, backupLogCategory.get());
        providers.put(ClientSessionSubscriptionsRequest.class, clientSessionSubscriptions.get());
        providers.put(ClientSessionSubscriptionAddRequest.class, clientSessionSubscriptionAdd.get());
        providers.put(LabeledLocator.class, labeledLocator.get());
        providers.put(ClientSessionSubscriptionAddReplicationRequest.class, clientSessionSubscriptionAddReplication.get());
        providers.put(ClientSessionSubscriptionRemoveReplicationRequest.class, clientSessionSubscriptionRemoveReplication.get());
        providers.put(SessionSubscriptionRequest.class, sessionSubscription.get());
        providers.put(ClientSessionSubscriptionRemoveRequest.class, clientSessionSubscriptionRemove.get());
        providers.put(SubscriptionBatchedRemoveRequest.class, subscriptionBatchedRemove.get());
        providers.put(ClientSessionSubscriptionBatchedAddRequest.class, clientSessionSubscriptionBatchedAdd.get());
        providers.put(ClientSessionSubscriptionBatchedAddReplicationRequest.class, clientSessionSubscriptionBatchedAddReplication.get());
        providers.put(SubscriptionRetrieveRequest.class, subscriptionRetrieve.get());
        providers.put(SubscriptionLookupRequest.class, subscriptionLookup.get());
        providers.put(SubscriptionClearRequest.class, subscriptionClear.get());
        // From here the publish and queue requests start. Their handler names seldom match the
        // request class names, so check the field comments before changing either side.
        providers.put(ClusterPublishRequest.class, publishDeduplication.get());
        providers.put(BatchedPublishRequest.class, batchPublish.get());
        providers.put(QueueAddReplicationRequest.class, messageSend.get());
        providers.put(QueueUnregisterRequest.class, publishAvailable.get());
        providers.put(FetchMessagesRequest.class, fetchMessages.get());
        // RemoveRequest from the queue package is keyed separately from QueueRemoveRequest, so the
        // versioned handler and the queue replica handler never share a key.
        providers.put(RemoveRequest.class, versionedRequest.get());
        providers.put(QueuePubrelRequest.class, updateOrRemove.get());
        providers.put(QueueRemoteRequest.class, remoteRequest.get());
        providers.put(QueuePubrelReplicationRequest.class, update.get());
        providers.put(SwappedUpdateRequest.class, swappedUpdate.get());
        providers.put(SubscriptionRequest.class, subscription.get());
        providers.put(InflightMessagesRequest.class, inflightMessages.get());
        // The unsuffixed replicate-all class is put here, and its 40, 41 and 421 forms come
        // further down among other puts. The order of puts has no effect on lookups.
        providers.put(QueueReplicateAllRequest.class, queuePutAllReceiver.get());
        providers.put(SharedPublishAvailableRequest.class, sharedPublishAvailable.get());
        providers.put(SharedMessagesRequest.class, listQuery.get());
        providers.put(QueueSharedRemoveRequest.class, voidRequest.get());
        providers.put(SharedInflightResetRequest.class, sharedInflightReset.get());
        providers.put(QueueRemovalRequest.class, removal.get());
        // QueueSharedRemoveReplicationRequest resolves to the AttributeKey2 instance, which works
        // because the provider's type is a RequestHandler.
        providers.put(QueueSharedRemoveReplicationRequest.class, attributeKey.get());
        providers.put(QueuePutRequest.class, clientPut.get());
        providers.put(ClientQueueRequest.class, clientRequest.get());
        providers.put(QueueReplicateAllRequest40.class, clientQueuePutAll.get());
        providers.put(QueueAddRequest.class, singleMessageSend.get());
        providers.put(QueueReplicateAllRequest41.class, clientQueuePutAllBatch.get());
        providers.put(QueueBatchedAddRequest.class, messageListSend.get());
        providers.put(QueueBatchedAddReplicationRequest.class, messageListSendAsync.get());
        providers.put(QueueReplicateAllRequest421.class, clientQueuePutAllSingle.get());
        // The holder attribute requests map across the handlers package. For example,
        // AttributeDeleteRequest goes to ByteArrayRequestHandler and AttributeStoreRequest to
        // AttributeDeleteRequestHandler, so follow these puts rather than the names.
        providers.put(AttributeDeleteRequest.class, byteArray.get());
        providers.put(AttributeReplicateDeleteRequest.class, write.get());
        providers.put(AttributeReplicateStoreRequest.class, attributeUpdate.get());
        providers.put(AttributeRetrieveRequest.class, remove.get());
        providers.put(ReadResult.class, attributeReplicationBatch.get());
        providers.put(AttributeStoreRequest.class, attributeDelete.get());
        providers.put(AttributeStoreIfNewerRequest.class, attributeStore.get());
        // get.get() first reads the field named get and then calls Provider.get on it.
        providers.put(AttributeRetrieveAttributeRequest.class, get.get());
        providers.put(ClientSessionSetTtlRequest.class, clientSessionSetTtl.get());
        providers.put(ClientSessionSyncRequest.class, clientSessionSync.get());
        providers.put(InvalidateSharedSubscriptionCacheRequest.class, invalidateSharedSubscriptionCache.get());
        providers.put(TraceRecordingBatchRequest.class, traceRecordingBatch.get());
        providers.put(TraceCleanUpChunkRequest.class, traceCleanUpChunk.get());
        providers.put(TraceChunkRequest.class, traceChunk.get());
        providers.put(TraceRecordingRequest.class, traceRecording.get());
        providers.put(TraceFileListRequest.class, traceFileList.get());
        providers.put(LicenseCheckRequest.class, licenseCheck.get());
        providers.put(LicenseInfoRequest.class, licenseInfo.get());
        providers.put(LicenseStatusRequest.class, licenseStatus.get());
        providers.put(RequestLogRequest.class, requestLog.get());
        providers.put(ConfigRequest.class, config.get());
        providers.put(ConfigUpdateRequest.class, configUpdate.get());
        providers.put(ConfigResetRequest.class, configReset.get());
        providers.put(MessageRequest.class, messageRequest.get());
        // The incoming-flow put request goes to the flow delete handler, and the replicate-all
        // request to the put-all handler. FlowFetchRequest keeps a matching fetch handler.
        providers.put(IncomingMessageFlowPutRequest.class, flowDelete.get());
        providers.put(FlowFetchRequest.class, flowFetch.get());
        providers.put(IncomingMessageFlowReplicateAllRequest.class, flowPutAll.get());
        providers.put(BackupRestoreRequest.class, backupRestore.get());
        providers.put(BackupCancelRequest.class, backupCancel.get());
        providers.put(BackupFileRequest.class, fileChunk.get());
        providers.put(BackupDeleteRequest.class, backupDelete.get());
        providers.put(BackupListRequest.class, backupList.get());
        // DataExportFinishedRequest resolves to BackupTriggerHandler, while the other backup
        // request classes around it map to handlers named after them.
        providers.put(DataExportFinishedRequest.class, backupTrigger.get());
        providers.put(AllSubscribersRequest.class, allSubscribers.get());
        providers.put(AllClientSessionsChunkRequest.class, allClientsChunk.get());
        providers.put(BackupStateRequest.class, backupState.get());
        providers.put(BackupStatusRequest.class, backupStatus.get());
        // ExportQuery and ImportStatusMessage are export-side classes used as keys, so each must
        // be a Request subtype, like every key here.
        providers.put(ExportQuery.class, exportQuery.get());
        providers.put(ImportStatusMessage.class, importStatus.get());
        providers.put(CheckConnectedClientsRequest.class, checkConnectedClients.get());
        providers.put(CheckClientConnectedRequest.class, checkClientConnected.get());
        // These four puts call queueReplica.get() once each. Whether they store one shared handler
        // object or four depends on how QueueReplicaHandler is bound, which this class does not
        // decide.
        providers.put(QueueAcknowledgeRequest.class, queueReplica.get());
        providers.put(QueuePubrelAddRequest.class, queueReplica.get());
        providers.put(QueueRemoveRequest.class, queueReplica.get());
        providers.put(QueueRemoveAllQos0Request.class, queueReplica.get());
        providers.put(ForwardRequest.class, forward.get());
        providers.put(ClientStateQuery.class, clientState.get());
        // The map is returned as built, so the caller receives a mutable ConcurrentHashMap that it
        // may extend or prune without affecting later calls.
        return providers;
    }
}
