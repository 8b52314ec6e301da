/*
 * Configures a Kryo instance so every class a node sends over the cluster is written by a chosen
 * serializer. Three Guava collection families get default serializers that cover any subclass;
 * then each concrete message, key, packet and model class is registered with its own serializer
 * instance. Kryo numbers registered classes in the order of the register calls and writes that
 * number in place of the class name, so every node must run this same sequence to read what
 * another writes.
 */
package serialization;

import codec.GenericSerializer;
import codec.SetSerializer;
import app.kryo.MapSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Registers every project serializer for the class it writes, so that a cluster message and all
 * it carries is written and read by its own serializer. Guava's immutable collections, which have
 * no public constructor, are written by the project's list, set and map serializers.
 */
public final class SerializerRegistration {

    /**
     * No instances: the class only holds the static register step.
     */
    private SerializerRegistration() {
    }

    /**
     * Works on the given Kryo in place and hands the same instance back, so it can be the last
     * step when building one. Run it before the first write or read, since writer and reader must
     * agree on the ids it assigns.
     */
    public static Kryo register(final Kryo kryo) {
        // Default serializers match the named type and any subclass, so the concrete classes
        // behind ImmutableList, such as the one copyOf returns, still reach this serializer; these
        // three lines assign no ids.
        kryo.addDefaultSerializer(ImmutableList.class, GenericSerializer.class);
        kryo.addDefaultSerializer(ImmutableSet.class, SetSerializer.class);
        kryo.addDefaultSerializer(ImmutableMap.class, MapSerializer.class);
        // The first explicit registration takes the next free id after those Kryo reserves for its
        // own types; each line below takes the following one, so inserting, removing or reordering
        // a line shifts every later id and breaks messages between nodes that run different
        // orders.
        kryo.register(app.binding.ResolvedSharedSubscription.class, new app.intern.ByteTaggedSerializer());
        kryo.register(subscription.Subscription.class, new app.intern.ConfigSerializer());
        // Each line pairs one class with one serializer instance, and that instance is used for
        // every read and write of the class through this Kryo.
        kryo.register(routing.PublishItem.class, new app.intern.FilteredListItemSerializer());
        kryo.register(model.NullableIntegerItem.class, new app.intern.NullableIntegerItemSerializer());
        kryo.register(cluster.subscriptions.TopicSubscription.class, new app.intern.ReferenceSerializer());
        kryo.register(app.keyindex.Record.class, new app.serial.base.BlobRecordSerializer());
        kryo.register(app.keyindex.PrimaryKey.class, new app.serial.base.FlaggedNameSerializer());
        kryo.register(app.keyindex.CompoundKey.class, new app.serial.base.IdNameSerializer());
        kryo.register(app.keyindex.IndexedSet.class, new app.serial.base.IdSetEntrySerializer());
        kryo.register(app.keyindex.Payload.class, new app.serial.base.OptionalBytesSerializer());
        kryo.register(app.keyindex.ValueSet.class, new app.serial.base.SetHolderSerializer());
        kryo.register(proxy.HaProxyTlv.class, new app.serial.bytes.ByteChunkSerializer());
        // The message flow put and replicate-all requests keep consecutive ids only as long as
        // these two lines stay together and in place.
        kryo.register(message.flow.IncomingMessageFlowPutRequest.class, new app.serial.collections.HandleSerializer());
        kryo.register(message.flow.IncomingMessageFlowReplicateAllRequest.class, new app.serial.collections.IdSetSerializer());
        kryo.register(flowcontrol.TopicSubscription.class, new app.serial.collections.NamedSetSerializer());
        kryo.register(flowcontrol.PacketIdSet.class, new app.serial.collections.TagSetSerializer());
        // Registering RetainedMessage by its exact class gives its subclass RetainedMessageRow no
        // entry from this line; Kryo looks registrations up by the concrete class.
        kryo.register(retained.RetainedMessage.class, new app.serial.entities.FrameSerializer());
        kryo.register(column.LongColumn.class, new app.serial.entities.LongColumnSerializer());
        kryo.register(app.ack.PubAck.class, new app.serial.entities.IntColumnSerializer());
        kryo.register(app.list.ClusterPublishRequest.class, new app.serial.entities.MessageSerializer());
        kryo.register(events.NameValue.class, new app.serial.entities.NameValueSerializer());
        kryo.register(publish.PublishMessage.class, new app.serial.entities.PublishSerializer());
        kryo.register(mqtt.Qos.class, new app.serial.entities.QosSerializer());
        kryo.register(extras.Extra.class, new app.serial.entities.RecordSerializer());
        kryo.register(pubrec.PubrecPacket.class, new app.serial.entities.StringColumnSerializer());
        kryo.register(events.EventPayload.class, new app.serial.entities.TagListSerializer());
        kryo.register(pubrel.PubrelPacket.class, new app.serial.entities.TimedColumnSerializer());
        kryo.register(backup.messages.ScopedKey.class, new app.serial.lookup.ScopedKeySerializer());
        // The queue requests from here to the next block keep the ids this position gives them; a
        // new queue request belongs at the end, not beside these, for the same reason.
        kryo.register(queue.FlagHolder.class, new app.serial.model.BooleanWrapperSerializer());
        kryo.register(queue.QueueAddReplicationRequest.class, new app.serial.model.ExtendedRecordSerializer());
        kryo.register(queue.QueueAddRequest.class, new app.serial.model.FlagRecordSerializer());
        kryo.register(queue.QueueSharedRemoveReplicationRequest.class, new app.serial.model.LabeledSerializer());
        kryo.register(queue.QueuePubrelRequest.class, new app.serial.model.OptionalCountSerializer());
        kryo.register(queue.QueuePubrelReplicationRequest.class, new app.serial.model.OptionalFlagsSerializer());
        kryo.register(queue.SharedMessagesRequest.class, new app.serial.model.StampedSerializer());
        kryo.register(queue.QueueSharedRemoveRequest.class, new app.serial.model.StringPairSerializer());
        kryo.register(queue.SharedPublishAvailableRequest.class, new app.serial.model.WriteResult());
        // Topic tree requests and the tree's own segment and filter types follow as one run of
        // eight ids.
        kryo.register(app.topictree.TopicTreeReplicateAddRequest.class, new app.serial.models.ByteDataSerializer());
        kryo.register(app.topictree.TopicTreeGetSubscriberTopicRequest.class, new app.serial.models.EnumNamedSerializer());
        kryo.register(app.topictree.TopicTreeGetSubscriberFilterRequest.class, new app.serial.models.EnumValueSerializer());
        kryo.register(app.topictree.TopicTreeBatchedRemoveRequest.class, new app.serial.models.ImmutableListHolderSerializer());
        kryo.register(app.topictree.TopicTreeReplicateBatchedRemoveRequest.class, new app.serial.models.ListHolderSerializer());
        kryo.register(tree.TopicSegment.class, new app.serial.models.MapHolderSerializer());
        kryo.register(app.topictree.TopicTreeAddRequest.class, new app.serial.models.TaggedRecordSerializer());
        kryo.register(filter.TopicFilter.class, new app.serial.models.ValueStringPairSerializer());
        // The attribute store, retrieve, replicate and delete requests are spread through this run
        // and two more come after it; their ids come from position, not from grouping.
        kryo.register(app.holder.AttributeReplicateStoreRequest.class, new app.serialization.BlobNodeSerializer());
        kryo.register(app.holder.AttributeStoreRequest.class, new app.serialization.ByteNodeSerializer());
        kryo.register(app.model.AllSubscribersRequest.class, new app.serialization.CacheEntrySerializer());
        kryo.register(app.ext.ClientConnectedRequest.class, new app.serialization.DescriptorSerializer());
        kryo.register(app.ext.ForceClientDisconnectRequest.class, new app.serialization.ExtensionInfoSerializer());
        kryo.register(app.tag.ClusterStateRequest.class, new app.serialization.EnumTagSerializer());
        kryo.register(app.holder.AttributeRetrieveAttributeRequest.class, new app.serialization.HolderSerializer());
        kryo.register(app.model.SessionSubscribersHolder.class, new app.serialization.IndexedTableSerializer());
        kryo.register(app.model.ClientSessionSubscriptionAddRequest.class, new app.serialization.LabeledRefSerializer());
        // BatchedPublishRequest and the PublishItem it carries are registered separately; each
        // keeps its own id.
        kryo.register(app.list.BatchedPublishRequest.class, new app.serialization.ListHolderSerializer());
        kryo.register(app.model.LabeledLocator.class, new app.serialization.NamedLocatorSerializer());
        kryo.register(app.holder.AttributeRetrieveRequest.class, new app.serialization.NodeWrapperSerializer());
        kryo.register(app.model.ClientSessionSubscriptionRemoveReplicationRequest.class, new app.serialization.RecordSerializer());
        kryo.register(app.snapshot.RetainedMessageAddRequest.class, new app.serialization.SnapshotSerializer());
        kryo.register(app.holder.AttributeReplicateDeleteRequest.class, new app.serialization.TimedNodeSerializer());
        kryo.register(app.model.ClientSessionSubscriptionAddReplicationRequest.class, new app.serialization.VersionedEntrySerializer());
        kryo.register(app.snapshot.RetainedMessageReplicateAddRequest.class, new app.serialization.VersionedSnapshotSerializer());
        kryo.register(app.holder.AttributeDeleteRequest.class, new app.serialization.WrapperSerializer());
        kryo.register(app.kind.CheckResult.class, new app.serialization.flags.FlaggedNameSerializer());
        kryo.register(app.export.DataExportFinishedRequest.class, new app.serialization.ids.ModelIdSerializer());
        kryo.register(app.ext.AllClientSessionsChunkRequest.class, new app.serialization2.CacheEntrySerializer());
        // ClusterState values inside a state answer are read through this entry.
        kryo.register(app.kind.ClusterState.class, new app.serialization2.TypeIdSerializer());
        // Classes from other packages are registered the same way; only the class object and its
        // position decide the id.
        kryo.register(event.Event2.class, new serial.models.EventSerializer());
        kryo.register(app.subscription.model.SubscriptionEntry.class, new serial.models.TypedNameSerializer());
        kryo.register(transfer_status.FileResponse.class, new serialization.ValueInfoSerializer());
        // These two attribute requests sit after the main run, so they take ids after it; moving
        // them up beside the other attribute requests would renumber everything between.
        kryo.register(app.holder.AttributeStoreIfNewerRequest.class, new app.serialization.FlaggedBlobSerializer());
        kryo.register(app.holder.AttributeReplicationRequest.class, new app.serialization.TimedRefSerializer());
        kryo.register(options.MutableOption.class, new app.serialization2.OptionSerializer());
        // The client queue and subscription group types close the list as two runs of three and
        // four.
        kryo.register(app.clientqueue.EntryList.class, new app.serial.model.ListWrapperSerializer());
        kryo.register(app.clientqueue.GroupEntry.class, new app.serial.model.TaggedValueSerializer());
        kryo.register(app.clientqueue.Group.class, new app.serial.model.ListedSpecSerializer());
        kryo.register(app.subscription.model.EntryGroup.class, new serial.models.ListedEntrySerializer());
        kryo.register(app.subscription.model.SubscriptionGroup.class, new serial.models.ListedItemSerializer());
        kryo.register(app.subscription.model.RetainedGroup.class, new serial.models.ListedRecordSerializer());
        // New classes go after this line, so that the ids of all earlier entries stay as they are.
        kryo.register(app.subscription.model.RetainedEntry.class, new serial.models.TypedNameFlagSerializer());
        // The same instance passed in, now configured.
        return kryo;
    }
}
