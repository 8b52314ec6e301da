/*
 * Keeps a local Xodus entity store of client rows that backs paged, sorted and filtered client
 * queries. initializeAsync opens the store in a snapshot directory under the backup base
 * directory. It completes once every node future has been handled by its NodeFutureCallback, and
 * applyClientUpdates writes further update sets in a transaction. The store sits in an
 * AtomicReference: while it is null, updates are dropped, queries return an empty list and counts
 * return 0. closeStore clears the reference and deletes the snapshot directory unless the close is
 * a refresh.
 */
package app.client;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.ClientSessionStore;
import app.callback.NodeFutureCallback;
import app.config.ConfigReader;
import app.row.FlowConfiguration;
import app.transaction.ApplyUpdatesTransaction;
import app.transaction.CountTransaction;
import app.transaction.QueryTransaction;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.shared.data.sort.SortDirection;

import controlcenter.executor.CallbackExecutorQualifier;

import futures.FutureUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import directories.BackupDirectories;

public class ClientStore {

    private static final Logger logger = LoggerFactory.getLogger(ClientStore.class);
    /**
     * Appended to the absolute base directory path, so the snapshot lives inside the backup base
     * directory rather than at the filesystem root.
     */
    private static final String snapshotPath = "/tmp/snapshot";
    /**
     * Filter values for the "Connection Status" property that select connected or disconnected
     * clients in buildClientQuery.
     */
    private static final String yesValue = "Yes";
    private static final String noValue = "No";
    private final ConfigReader configuration;
    /**
     * Null whenever no store is open; each method reads it once into a local and uses that
     * instance for the whole call.
     */
    private final AtomicReference<PersistentEntityStore> storeReference = new AtomicReference<>();
    private final ClientSessionStore nodeProvider;
    private final ListeningExecutorService executor;
    private final BackupDirectories dataDirectory;
    private final FlowConfiguration environmentConfigBuilder;

    @Inject
    public ClientStore(final ConfigReader configuration,
                       final ClientSessionStore nodeProvider,
                       @CallbackExecutorQualifier final ListeningExecutorService executor,
                       final BackupDirectories dataDirectory,
                       final FlowConfiguration environmentConfigBuilder) {
        this.configuration = configuration;
        this.nodeProvider = nodeProvider;
        this.executor = executor;
        this.dataDirectory = dataDirectory;
        this.environmentConfigBuilder = environmentConfigBuilder;
    }

    boolean isStoreOpen() {
        return storeReference.get()!=null;
    }

    /**
     * The environment is closed only if still open, and the reference is cleared either way so
     * isStoreOpen reports false afterwards; a refresh keeps the snapshot files on disk, any other
     * close deletes them, and a deletion failure is only logged.
     */
    public void closeStore(boolean isRefresh) {
        final PersistentEntityStore store = storeReference.get();
        if (store != null) {
            if(store.getEnvironment().isOpen()) {
                store.close();
            }
            storeReference.set(null);
        }
        // If this is not a refresh, we can get rid of the snapshot directory
        if(!isRefresh) {
            try {
                FileUtils.deleteDirectory(getSnapshotDirectory());
            } catch (IOException e) {
                logger.warn("Could not delete snapshot folder during refresh", e);
            }
        }
    }

    @NotNull
    private File getSnapshotDirectory() {
        return new File(dataDirectory.getBaseDirectory().getAbsolutePath()
                        .concat(snapshotPath));
    }

    public void applyClientUpdates(Set<TopicSubscription> updates){
        final PersistentEntityStore store = storeReference.get();
        if(store != null){
            store.executeInTransaction(new ApplyUpdatesTransaction(updates));
        }
    }

    /**
     * The store is opened synchronously before any node callback is registered, so it is already
     * set when callbacks run; the returned future yields this store once all node futures are
     * handled, or fails with the combined failure.
     */
    public ListenableFuture<ClientStore> initializeAsync() {
        initializeStore();
        return completeWith(aggregateNodeFutures(nodeProvider.getNodeFutures()));
    }

    /**
     * Each node future gets its own SettableFuture, completed by a NodeFutureCallback that runs on
     * the callback executor; FutureUtils.allOf joins these per-node futures into one.
     */
    private ListenableFuture<Void> aggregateNodeFutures(List<ListenableFuture<Set<TopicSubscription>>> nodeFutures){
        ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.<ListenableFuture<Void>>builder();
        for(ListenableFuture<Set<TopicSubscription>> nodeFuture : nodeFutures){
            final SettableFuture<Void> done = SettableFuture.create();
            Futures.addCallback(nodeFuture, new NodeFutureCallback(done, this), executor);
            builder.add(done);
        }
        return FutureUtils.allOf(builder.build());
    }

    /**
     * Converts the Void completion into a future of this store, forwarding a failure unchanged.
     */
    private ListenableFuture<ClientStore> completeWith(ListenableFuture<Void> stage){
        final SettableFuture<ClientStore> done = SettableFuture.create();
        Futures.addCallback(stage, new FutureCallback() {
            @Override
            public void onSuccess(@Nullable Object o) {
                done.set(ClientStore.this);
            }
            @Override
            public void onFailure(@NotNull Throwable throwable) {
                done.setException(throwable);
            }
        }, executor);
        return done;
    }

    /**
     * offset and pageSize select the page, while sorting and filtering happen in QueryTransaction
     * inside a read-only transaction, which also receives this store.
     */
    @NotNull
    List<TopicSubscription> queryClients(int offset, int pageSize, String sortProperty, SortDirection sortDirection, Map<String, Object> filter) {

        final PersistentEntityStore store = storeReference.get();
        if(store != null){
            return store.computeInReadonlyTransaction(new QueryTransaction(sortProperty, sortDirection, offset, pageSize, filter, this));
        }else {
            return new ArrayList<>();
        }
    }

    @NotNull
    Integer countClients(Map<String, Object> filter) {
        final PersistentEntityStore store = storeReference.get();
        if(store != null){
            return store.computeInReadonlyTransaction(new CountTransaction(filter, this));
        }else {
            return 0;
        }
    }

    /**
     * Cache and statistics settings are read from configuration each time the store is opened; the
     * environment name names the store and, with "-environment" appended, the environment
     * configuration.
     */
    private void initializeStore() {

        final String environmentName = configuration.getString("control-center.clients.persistence.name");
        final int entityIterableCacheSize = configuration.getInt("control-center.clients.persistence.entity.iterable.cache.size");
        final int entityIterableCacheThreadCount = configuration.getInt("control-center.clients.persistence.entity.iterable.cache.thread_count");
        final int entityIterableCacheMaxDirectValueSize = configuration.getInt("control-center.clients.persistence.entity.iterable.cache.direct.value.max.size");
        final boolean gatherStatistics = configuration.getBoolean("control-center.clients.persistence.gather.statistics");
        final boolean managementEnabled = configuration.getBoolean("control-center.clients.persistence.management");

        final PersistentEntityStoreConfig storeConfig = new PersistentEntityStoreConfig();

        storeConfig.setEntityIterableCacheSize(entityIterableCacheSize);
        storeConfig.setEntityIterableCacheThreadCount(entityIterableCacheThreadCount);
        storeConfig.setEntityIterableCacheMaxSizeOfDirectValue(entityIterableCacheMaxDirectValueSize);
        storeConfig.setGatherStatistics(gatherStatistics);
        storeConfig.setManagementEnabled(managementEnabled);

        final Environment environment = createEnvironment(environmentName);

        final PersistentEntityStore store = PersistentEntityStores.newInstance(storeConfig, environment, environmentName);

        storeReference.set(store);
    }

    @NotNull
    private Environment createEnvironment(String environmentName) {

        final boolean usingJmx = configuration.getBoolean("control-center.clients.persistence.environment.jmx");

        final FlowConfiguration.GcType gcType = getGcType();

        final int gcDeletionDelay = configuration.getInt("control-center.clients.persistence.environment.gc.deletion.delay");
        final int gcRunPeriod = configuration.getInt("control-center.clients.persistence.environment.gc.run.period");
        final int gcFilesInterval = configuration.getInt("control-center.clients.persistence.environment.gc.files.interval");
        final int gcMinAge = configuration.getInt("control-center.clients.persistence.environment.gc.min.age");
        final int syncPeriod = configuration.getInt("control-center.clients.persistence.environment.sync.period");
        final boolean durableWrites = configuration.getBoolean("control-center.clients.persistence.environment.durable.writes");

        final EnvironmentConfig envCfg = environmentConfigBuilder.build(
                gcMinAge,
                gcDeletionDelay,
                gcFilesInterval,
                gcRunPeriod,
                gcType,
                syncPeriod,
                durableWrites,
                usingJmx,
                environmentName + "-environment");

        // The environment's files live in the snapshot directory that a non-refresh closeStore
        // deletes.
        return Environments.newInstance(getSnapshotDirectory(), envCfg);
    }

    @NotNull
    private FlowConfiguration.GcType getGcType() {

        final String gcTypeValue = configuration.getString("control-center.clients.persistence.environment.gc.type");
        final FlowConfiguration.GcType gcType;

        // The match is exact and case-sensitive: only "delete" selects DELETE, and any other
        // value, including "Delete", falls back to RENAME.
        if (gcTypeValue.equals("delete")) {
            gcType = FlowConfiguration.GcType.DELETE;
        } else {
            gcType = FlowConfiguration.GcType.RENAME;
        }

        return gcType;
    }

    /**
     * Each filter entry becomes one term and all terms are intersected. For "Connection Status",
     * "Yes" matches true, "No" matches false, and any other value matches all clients; every other
     * property is a prefix match on the value's string form. For example {Connection Status: Yes,
     * Client ID: "sensor"} returns connected clients whose Client ID starts with "sensor". An
     * empty filter returns every client.
     */
    @NotNull
    public EntityIterable buildClientQuery(StoreTransaction tx, Map<String, Object> filter){
        List<EntityIterable> termQueries = new ArrayList<>();
        for(String property : filter.keySet()){
            Object value = filter.get(property);
            if(property.equals("Connection Status")){
                switch(value.toString()){
                    case yesValue:
                        termQueries.add(tx.find("Client", property, true));
                        break;
                    case noValue:
                        termQueries.add(tx.find("Client", property, false));
                        break;
                    default:
                        termQueries.add(tx.getAll("Client"));
                }
            }else {
                termQueries.add(tx.findStartingWith("Client", property, value.toString()));
            }
        }
        if(termQueries.isEmpty()){
            return tx.getAll("Client");
        }
        // The first term seeds the query and is skipped in the loop by reference comparison, so
        // each remaining term is intersected exactly once.
        EntityIterable first = termQueries.get(0);
        EntityIterable query = first;
        for(EntityIterable term : termQueries){
            if(term != first){
                query = query.intersect(term);
            }
        }
        return query;
    }

    /**
     * Exposes the live reference itself, so holders see later opens and closes and can also set
     * it.
     */
    public AtomicReference<PersistentEntityStore> getStoreReference() {
        return storeReference;
    }
}
