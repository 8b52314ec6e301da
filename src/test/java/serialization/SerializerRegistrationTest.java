/*
 * Round-trips each listed cluster message type through a Kryo set up by
 * SerializerRegistration.register. Four MethodSource factories supply sample values grouped as
 * message models, keys and topic models, cluster requests and queue entries, and each
 * parameterized test hands them to assertRoundTrip. That helper requires a serializer from the
 * project, the same class back, identical bytes on a second write, and equality where the class
 * overrides equals. Samples mix fully set values with null fields, empty payloads and nested
 * models, so the optional branches of the serializers are written and read as well.
 */
package serialization;

import app.ack.PubAck;
import app.clientqueue.EntryList;
import app.clientqueue.Group;
import app.clientqueue.GroupEntry;
import app.holder.AttributeReplicationRequest;
import app.holder.AttributeStoreIfNewerRequest;
import app.keyindex.CompoundKey;
import app.keyindex.IndexedSet;
import app.subscription.model.EntryGroup;
import app.subscription.model.RetainedEntry;
import app.subscription.model.RetainedGroup;
import app.subscription.model.SubscriptionEntry;
import app.subscription.model.SubscriptionGroup;
import backend.Backend;
import app.keyindex.PrimaryKey;
import app.keyindex.Record;
import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;
import app.model.ClientSessionSubscriptionAddReplicationRequest;
import app.snapshot.RetainedMessageAddRequest;
import app.topictree.TopicTreeAddRequest;
import app.topictree.TopicTreeBatchedRemoveRequest;
import backup.messages.ScopedKey;
import app.backup2.DataExport;
import clock.VectorClock;
import codes.DataType;
import column.LongColumn;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import enums.Aggregate;
import enums.Encoding;
import enums.SortOrder;
import event.Event2;
import events.EventPayload;
import events.NameValue;
import extras.Extra;
import filter.TopicFilter;
import metadata.Headers;
import model.NullableIntegerItem;
import mqtt.Qos;
import options.MutableOption;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import publish.PublishFactory;
import publish.PublishMessage;
import pubrec.PubrecPacket;
import pubrel.PubrelPacket;
import queue.QueueAddRequest;
import queue.QueuePubrelRequest;
import retain.RetainHandling;
import retained.RetainedMessage;
import routing.PublishItem;
import subscription.Subscription;
import tree.SubscriberFilter;
import tree.TopicSegment;
import app.topictree.TopicTreeGetSubscriberFilterRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Every cluster message is written with the registered Kryo and read back equal: the same class,
 * the same bytes when written again, and equal where the class defines equality.
 */
class SerializerRegistrationTest {

    /**
     * Shared properties that include a null value, reused by many samples, so a null inside a
     * property list is round-tripped too.
     */
    private static final EventPayload PROPS = EventPayload.of(ImmutableList.of(NameValue.of("k", "v"), NameValue.of("n", null)));

    /**
     * A publish with nearly every optional field set. Many requests and queue entries embed it.
     */
    private static PublishMessage publish() {
        return new PublishFactory.PublishBuilder().messageId(7L).clientId("client").packetId(3).payload(new byte[]{1, 2})
                .timestamp(99L).qos(Qos.EXACTLY_ONCE).dup(true).missed(false).topic("a/b").timeout(30)
                .recordTags(PROPS).correlationId(new byte[]{9}).responseTopic("resp").headers(Headers.UTF_8)
                .contentType("text").subscriptionIds(ImmutableList.of(1, 2)).build();
    }

    private static Subscription subscription() {
        return new Subscription("a/#", Qos.AT_LEAST_ONCE, true, false, RetainHandling.DO_NOT_SEND, 5);
    }

    private static RetainedMessage retained() {
        // A retained message with null in several positions.
        return new RetainedMessage(new byte[]{4}, Qos.AT_MOST_ONCE, null, 12L, PROPS, "resp", "type", null, null);
    }

    static Stream<Arguments> messageModels() {
        final PubrelPacket pubrel = new PubrelPacket(4, Encoding.PACKET_IDENTIFIER_NOT_FOUND, "gone", EventPayload.EMPTY);
        // The end value is set after construction, so the round trip must carry a field that the
        // constructor does not set.
        pubrel.setEnd(10L);
        return Stream.of(
                Arguments.of(publish()),
                Arguments.of(new PublishFactory.PublishBuilder().topic("t").qos(Qos.AT_MOST_ONCE).payload(new byte[0]).build()),
                Arguments.of(retained()),
                Arguments.of(new Extra.RecordBuilder().topic("will").retain(true).qos(Qos.AT_LEAST_ONCE).clientId("c")
                        .delay(5L).payload(new byte[]{1}).timestamp(3L).eventPayload(PROPS).build()),
                Arguments.of(pubrel),
                Arguments.of(new PubrecPacket(2, Aggregate.QUOTA_EXCEEDED, null, PROPS)),
                Arguments.of(new LongColumn(2, SortOrder.SUCCESS, "ok", EventPayload.EMPTY)),
                Arguments.of(new PubAck(5, DataType.QUOTA_EXCEEDED, "full", PROPS)),
                Arguments.of(new Event2(8, Encoding.SUCCESS, "reason", PROPS)),
                Arguments.of(Qos.EXACTLY_ONCE),
                Arguments.of(new MutableOption("client", "text", null, null, true, null, null, null)),
                Arguments.of(new NameValue("a", "b")));
    }

    static Stream<Arguments> keysAndTopics() {
        return Stream.of(
                Arguments.of(subscription()),
                Arguments.of(new Record("name", new byte[]{1}, 2L)),
                Arguments.of(new Record(null, null, 2L)),
                Arguments.of(new CompoundKey(new PrimaryKey(true, "p"), "s")),
                Arguments.of(new TopicFilter("a/b", null)),
                Arguments.of(new TopicSegment("seg", ImmutableMap.of("a", subscription()))),
                Arguments.of(new ScopedKey(DataExport.ABORTED_BY_CANCEL, 4L, "node")),
                Arguments.of(new PublishItem("t", 1, (byte) 2, "ct", new ArrayList<>(List.of(3, 4)), "cd")),
                Arguments.of(new NullableIntegerItem("t", 1, (byte) 2, null, null, null)));
    }

    static Stream<Arguments> requests() {
        // One vector clock shared by both requests below that carry a clock.
        final VectorClock clock = new VectorClock(Map.of("node1", 3L), 5L);
        return Stream.of(
                Arguments.of(new ClusterPublishRequest(publish(), 1, "a/b", true, false, true, false, null)),
                Arguments.of(new QueueAddRequest("queue", true, publish(), false, true)),
                Arguments.of(new QueuePubrelRequest("queue", 3, true, 4L, null)),
                Arguments.of(new TopicTreeAddRequest("seg", subscription(), "sub", (byte) 1, "tag")),
                Arguments.of(new TopicTreeBatchedRemoveRequest("sub", ImmutableList.of(new TopicFilter("a", "g")))),
                Arguments.of(new TopicTreeGetSubscriberFilterRequest("seg", "sub", SubscriberFilter.SHARED)),
                Arguments.of(new RetainedMessageAddRequest(1L, "topic", retained())),
                Arguments.of(new ClientSessionSubscriptionAddReplicationRequest(2L, clock, "client", subscription())),
                Arguments.of(new AttributeStoreIfNewerRequest(new CompoundKey(new PrimaryKey(false, "p"), "s"), new byte[]{5}, 6L, true)),
                Arguments.of(new AttributeReplicationRequest(new IndexedSet(new PrimaryKey(true, "p"),
                        ImmutableSet.of(new Record("n", new byte[]{1}, 2L))), 3L, clock)),
                Arguments.of(new BatchedPublishRequest(publish(),
                        new ArrayList<>(List.of(new PublishItem("t", 1, (byte) 0, null, new ArrayList<>(List.of(1)), null))))));
    }

    static Stream<Arguments> queueEntries() {
        final VectorClock clock = new VectorClock(Map.of("node1", 1L), 2L);
        // This constructor takes two longs and no reason text, unlike the pubrel in messageModels.
        final PubrelPacket pubrel = new PubrelPacket(6, 1L, 2L);
        // Entries mix a publish with a tag and true and a pubrel with null and false, and the list
        // is reused by the lists and groups below.
        final ImmutableList<GroupEntry> entries = ImmutableList.of(new GroupEntry(publish(), "tag", true), new GroupEntry(pubrel, null, false));
        return Stream.of(
                Arguments.of(new GroupEntry(publish(), "tag", true)),
                Arguments.of(new EntryList(entries)),
                Arguments.of(new Group("queue", true, clock, entries)),
                Arguments.of(new SubscriptionGroup("queue", false, clock, ImmutableList.<Backend>of(publish(), pubrel))),
                Arguments.of(new EntryGroup("queue", true, clock, ImmutableList.of(new SubscriptionEntry(publish(), "tag")))),
                Arguments.of(new RetainedEntry(new Event2(6, Encoding.SUCCESS, null, EventPayload.EMPTY), "tag", true)),
                Arguments.of(new RetainedGroup("queue", false, clock, ImmutableList.of(new RetainedEntry(publish(), null, false)))));
    }

    @ParameterizedTest
    @MethodSource("queueEntries")
    void queue_entries_round_trip(final Object value) {
        assertRoundTrip(value);
    }

    @ParameterizedTest
    @MethodSource("messageModels")
    void message_models_round_trip(final Object value) {
        assertRoundTrip(value);
    }

    @ParameterizedTest
    @MethodSource("keysAndTopics")
    void keys_and_topic_models_round_trip(final Object value) {
        assertRoundTrip(value);
    }

    @ParameterizedTest
    @MethodSource("requests")
    void cluster_requests_round_trip(final Object value) {
        assertRoundTrip(value);
    }

    private static void assertRoundTrip(final Object value) {
        // A fresh Kryo for each value, so state left over from one sample cannot affect the next.
        final Kryo kryo = SerializerRegistration.register(new Kryo());
        // The serializer Kryo would use for this exact class.
        final Serializer<?> serializer = kryo.getSerializer(value.getClass());
        // the project's serializer, not one Kryo made up for the class
        assertEquals(serializer.getClass().getName().startsWith("com.esotericsoftware"), false, serializer.getClass().getName());
        final byte[] written = write(kryo, value);
        // readClassAndObject reads back the class that writeClassAndObject wrote before the
        // object.
        final Object read = kryo.readClassAndObject(new Input(written));
        assertSame(value.getClass(), read.getClass());
        // Writing the copy again must give the same bytes. This catches fields that are lost on
        // reading, even for classes without equals.
        assertArrayEquals(written, write(kryo, read));
        // Without an override, equals compares identity and a fresh copy could never match, so the
        // equality check is skipped.
        if (definesEquals(value.getClass())) {
            assertEquals(value, read);
        }
    }

    private static byte[] write(final Kryo kryo, final Object value) {
        // Starts with 256 bytes, and a maximum of -1 lets the buffer grow without a limit.
        final Output output = new Output(256, -1);
        kryo.writeClassAndObject(output, value);
        // toBytes returns only the bytes written so far.
        return output.toBytes();
    }

    private static boolean definesEquals(final Class<?> type) {
        try {
            // getMethod also finds an inherited public equals. Any declaring class other than
            // Object means the class or one of its supertypes overrides it.
            return type.getMethod("equals", Object.class).getDeclaringClass() != Object.class;
        } catch (final NoSuchMethodException e) {
            return false;
        }
    }
}
