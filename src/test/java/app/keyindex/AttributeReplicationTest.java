/*
 * Builds two nodes by hand instead of through the node module. Each node has its own injector
 * around the store module, a Channel2 on loopback whose HandlerMap runs replicate-store and
 * retrieve requests on the receiving thread, and a ClientScope ring fixed to "first" and "second".
 * @BeforeAll starts both nodes and polls until the owner's channel sees two members; both tests
 * share the nodes, and @AfterAll stops the replica and then the owner. The tests write through the
 * owner or call mergeAttribute and writeEntry on the replica with hand-built vector clocks, then
 * read the replica to see which version was kept.
 */
package app.keyindex;

import app.binding2.SharedExecutor;
import app.config.ConfigReader;
import app.dispatch.HandlerMap;
import app.handlers.RemoveRequestHandler;
import app.handlers.UpdateRequestHandler;
import app.holder.AttributeReplicateStoreRequest;
import app.holder.AttributeRetrieveRequest;
import channel.Channel2;
import clock.VectorClock;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ConfigParams;
import org.jgroups.blocks.MessageDispatcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import scope.ClientScope;
import transport.ClusterAddress;

import javax.annotation.PostConstruct;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two nodes on loopback, each with its own Xodus attribute store: a write on the owner is read back
 * through the other node and replicated to it; a newer replicated version replaces the value, an
 * older one is ignored.
 */
class AttributeReplicationTest {

    /**
     * Ports 7940 and 7941 must match those given to the two Node constructors.
     */
    private static final String MEMBERS = "127.0.0.1[7940],127.0.0.1[7941]";

    @TempDir
    static Path dataFolder;
    private static Node owner;
    private static Node replica;

    @BeforeAll
    static void start() throws Exception {
        owner = new Node("first", 7940);
        replica = new Node("second", 7941);
        // Polls up to 100 times at 100 ms intervals (about 10 s) for the second member to appear.
        for (int i = 0; i < 100 && owner.channel.getNodes().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, owner.channel.getNodes().size(), "the nodes did not find each other");
    }

    @AfterAll
    static void stop() {
        replica.stop();
        owner.stop();
    }

    @Test
    void attribute_written_on_owner_is_read_back_and_replicated_newer_wins_older_is_ignored() throws Exception {
        // A client owned by "first" that has a replica, so a write on the owner replicates to the
        // second node.
        final CompoundKey key = new CompoundKey(new PrimaryKey(false, ownedBy("first")), "color");

        owner.store.writeAttributeLocal(key, bytes("red")).get(10, TimeUnit.SECONDS);
        // The replica answers readAttribute from the owner's copy, before replication is waited
        // for.
        assertArrayEquals(bytes("red"), replica.store.readAttribute(key).get(10, TimeUnit.SECONDS),
                "read through the other node from the owner");
        // Only the replica's own copy, read through readAttributeValue, shows that replication
        // happened.
        awaitReplicated(key, "red");

        // A second write on the owner is newer and replaces the replica's value.
        owner.store.writeAttributeLocal(key, bytes("blue")).get(10, TimeUnit.SECONDS);
        awaitReplicated(key, "blue");

        // A replicated version the replica has already seen (the owner's first clock) is older.
        final VectorClock older = new VectorClock();
        older.increment("first");
        // The clock {first:1} is one the replica has already seen, so "green" must not replace
        // "blue".
        replica.store.mergeAttribute(key, bytes("green"), System.currentTimeMillis(), older).get(10, TimeUnit.SECONDS);
        assertArrayEquals(bytes("blue"), replica.store.readAttributeValue(key).get(10, TimeUnit.SECONDS));
    }

    @Test
    void conflicting_replicated_entry_with_an_older_record_keeps_the_newer_local_value() throws Exception {
        // This key is written only on the replica; the owner is not involved.
        final PrimaryKey primaryKey = new PrimaryKey(false, "conflict-client");
        final CompoundKey key = new CompoundKey(primaryKey, "color");
        final VectorClock local = new VectorClock();
        local.increment("first");
        // The local value "new" is stored with version 2000 and the clock {first:1}.
        replica.store.mergeAttribute(key, bytes("new"), 2000, local).get(10, TimeUnit.SECONDS);

        // A concurrent clock settles by version: the record (1000) is older than the local value (2000).
        final VectorClock concurrent = new VectorClock();
        // {third:1} and {first:1} are each ahead of the other in one entry, so neither clock
        // dominates; "third" is not a node in the ring and only makes the clocks incomparable.
        concurrent.increment("third");
        final IndexedSet entry = new IndexedSet(primaryKey, ImmutableSet.of(new Record("color", bytes("old"), 1000)));
        // A whole entry holding one record, "color" = "old" with version 1000, written against the
        // local {first:1} value.
        replica.store.writeEntry(entry, System.currentTimeMillis(), concurrent).get(10, TimeUnit.SECONDS);
        assertArrayEquals(bytes("new"), replica.store.readAttributeValue(key).get(10, TimeUnit.SECONDS));
    }

    private static void awaitReplicated(final CompoundKey key, final String expected) throws Exception {
        // Starting from null makes the first comparison false, so the loop reads at least once;
        // Arrays.equals with a null argument returns false.
        byte[] value = null;
        // Up to 100 reads 50 ms apart; each read can itself wait up to 10 s.
        for (int i = 0; i < 100 && !Arrays.equals(bytes(expected), value); i++) {
            value = replica.store.readAttributeValue(key).get(10, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertArrayEquals(bytes(expected), value, "replicated to the other node");
    }

    private static String ownedBy(final String node) {
        // No upper bound: walks "client-0", "client-1" and so on until the ring names "first" as
        // owner and returns at least one replica.
        for (int i = 0; ; i++) {
            if (node.equals(owner.scope.getOwner("client-" + i)) && !owner.scope.getReplicas("client-" + i, 1).isEmpty()) {
                return "client-" + i;
            }
        }
    }

    private static byte[] bytes(final String s) {
        // Uses the platform charset, the same on both sides because both nodes run in this JVM.
        return s.getBytes();
    }

    private static final class Node {
        /**
         * The ring comes from a fixed id list and does not depend on which members have actually
         * joined.
         */
        final ClientScope scope = new ClientScope(ImmutableList.of("first", "second"));
        final Channel2 channel;
        final AttributeStore store;
        final Injector injector;

        Node(final String id, final int port) throws Exception {
            final Properties settings = new Properties();
            settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.resolve(id).toString());
            settings.setProperty("persistence.bucket.count", "4");
            final ConfigReader config = new ConfigReader(settings);
            final ClusterConfigProvider clusterConfig = new ClusterConfigProvider(config);
            // A direct executor runs each handler on the thread that delivers the request.
            final HandlerMap handlers = new HandlerMap(MoreExecutors.newDirectExecutorService());
            final NodeIdentity identity = new NodeIdentity(id);
            // The handler map is passed as a supplier and the same ring is passed for both scope
            // parameters.
            channel = new Channel2(identity, clusterConfig, () -> handlers, scope, scope);
            injector = Guice.createInjector(new AbstractModule() {
                @Override
                protected void configure() {
                    // Maps LazySingleton onto Guice's singleton scope, so classes marked with it
                    // get one instance per injector.
                    bindScope(LazySingleton.class, Scopes.SINGLETON);
                    // Plain Guice does not call @PostConstruct methods; this listener does.
                    bindListener(Matchers.any(), new PostConstructCaller());
                    bind(ConfigReader.class).toInstance(config);
                    bind(ClusterConfigProvider.class).toInstance(clusterConfig);
                    bind(NodeIdentity.class).toInstance(identity);
                    // the channel is made here (its extension discovery is not injected)
                    bind(Channel2.class).toProvider(() -> channel);
                    bind(ClientScope.class).annotatedWith(Qualifier.class).toInstance(scope);
                    bind(ClientScope.class).annotatedWith(DirectPool.class).toInstance(scope);
                    bind(ListeningExecutorService.class).annotatedWith(SharedExecutor.class)
                            .toInstance(MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()));
                    install(new app.row.StoreModule());
                    bind(AttributeStore.class).toProvider(AttributeStoreProvider.class);
                }
            });
            store = injector.getInstance(AttributeStore.class);
            // Handlers are registered after the store is built and before the channel connects, so
            // the first requests already find them.
            handlers.register(AttributeReplicateStoreRequest.class, injector.getInstance(UpdateRequestHandler.class));
            handlers.register(AttributeRetrieveRequest.class, injector.getInstance(RemoveRequestHandler.class));
            // Joins the "attribute-test" cluster on loopback at this node's port, with the shared
            // member list.
            channel.connect(new ClusterAddress("attribute-test", "127.0.0.1", port, MEMBERS), new MessageDispatcher());
        }

        void stop() {
            // Disconnecting first stops incoming requests before the Xodus database closes.
            channel.disconnect();
            injector.getInstance(app.row.ExodusAttributeStore.class).closeDB();
        }
    }

    private static final class PostConstructCaller implements TypeListener {
        @Override
        public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
            // Only methods declared on the type itself are scanned; inherited @PostConstruct
            // methods are not called.
            for (final Method method : type.getRawType().getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class)) {
                    // setAccessible allows private and package-private lifecycle methods to be
                    // invoked.
                    method.setAccessible(true);
                    encounter.register((InjectionListener<I>) instance -> {
                        try {
                            // Runs after Guice has injected the instance. An exception thrown
                            // inside the method comes back as InvocationTargetException, which is
                            // a ReflectiveOperationException, so it is wrapped too.
                            method.invoke(instance);
                        } catch (final ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        }
    }
}
