/*
 * Serves client attributes by first asking the ClientSessionStore whether the client's session
 * exists and, only when it answers true, making one AttributeStore call whose outcome completes a
 * SettableFuture that was returned at once. A false, null or failed session check always ends in
 * NoSuchClientIdException. Store failures are handled per method: setAttribute reports false,
 * setAttributeWithExpiry passes the throwable on, and the read and remove paths complete with
 * null. clearAttributes is built on removeAttribute with a null name. All callbacks run on
 * directExecutor, inline on whichever thread completes the input future.
 */
package clientsession;

import annotations.NotNull;
import annotations.Nullable;
import app.binding.ClientSessionStore;
import app.keyindex.AttributeStore;
import app.keyindex.CompoundKey;
import app.keyindex.Payload;
import app.keyindex.PrimaryKey;
import app.keyindex.Record;
import app.keyindex.ValueSet;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.exception.NoSuchClientIdException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientAttributeServiceImpl implements ClientAttributeService {

    /**
     * Shared by every callback below; failures are logged only at debug level, together with their
     * throwable.
     */
    static final Logger logger = LoggerFactory.getLogger(ClientAttributeServiceImpl.class);

    /**
     * Every attribute read and write goes through this store, and only after the session check has
     * passed.
     */
    @NotNull
    final AttributeStore persistence;
    /**
     * Consulted first by each public method; clearAttributes reaches it through removeAttribute.
     */
    @NotNull
    private final ClientSessionStore sessionStore;

    @Inject
    ClientAttributeServiceImpl(@NotNull final AttributeStore persistence, @NotNull final ClientSessionStore sessionStore) {
        this.persistence = persistence;
        this.sessionStore = sessionStore;
    }

    @NotNull
    @Override
    public ListenableFuture<Boolean> setAttribute(@NotNull final String clientId, @NotNull final String attributeName, @NotNull final byte[] attributeValue) {
        // Handed back to the caller immediately and completed later from inside a callback, so the
        // method itself never waits.
        final SettableFuture<Boolean> future = SettableFuture.create();
        Futures.addCallback(sessionStore.sessionExists(clientId), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean isConnected) {
                // A null answer from sessionExists is treated like false, so both lead to
                // NoSuchClientIdException instead of a write.
                if (isConnected != null && isConnected) {
                    // The key pairs a PrimaryKey built from false and the client id with the
                    // attribute name; setAttributeWithExpiry, getAttribute and removeAttribute
                    // build it the same way, so all four address the same entries.
                    Futures.addCallback(persistence.writeAttributeLocal(new CompoundKey(new PrimaryKey(false, clientId), attributeName), attributeValue), new FutureCallback<Void>() {
                        public void onSuccess(@Nullable Void none) {
                            future.set(true);
                        }

                        @Override
                        public void onFailure(@NotNull Throwable throwable) {
                            logger.debug("Failed to set attribute {} for client {}.", attributeName, clientId, throwable);
                            // A failed write is reported as false rather than as an exceptional
                            // future, so callers must check the Boolean to notice it.
                            future.set(false);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    // Reached when the session check yields false or null.
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                logger.debug("Failed to retrieve session for client {}.", clientId, throwable);
                // Any failure of the lookup itself is replaced by NoSuchClientIdException; the
                // original cause appears only in the debug log.
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    @NotNull
    @Override
    public ListenableFuture<Payload> setAttributeWithExpiry(@NotNull String clientId, @NotNull String attributeName, @NotNull byte[] attributeValue, long ttl, boolean resetExpiryForExisting) {
        final SettableFuture<Payload> future = SettableFuture.create();
        Futures.addCallback(sessionStore.sessionExists(clientId), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean isConnected) {
                if (isConnected != null && isConnected) {
                    // ttl and resetExpiryForExisting go to the store unchanged; no unit or range
                    // check is made on them here.
                    Futures.addCallback(persistence.writeAttributeWithClock(new CompoundKey(new PrimaryKey(false, clientId), attributeName), attributeValue, ttl, resetExpiryForExisting), new FutureCallback<Payload>() {
                        public void onSuccess(@Nullable Payload payload) {
                            future.set(payload);
                        }

                        @Override
                        public void onFailure(@NotNull Throwable throwable) {
                            logger.debug("Failed to set attribute {} for client {}.", attributeName, clientId, throwable);
                            // Unlike setAttribute, the store's own throwable is passed on to the
                            // caller's future.
                            future.setException(throwable);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                logger.debug("Failed to retrieve session for client {}.", clientId, throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    @NotNull
    @Override
    public ListenableFuture<byte[]> getAttribute(@NotNull final String clientId, @NotNull final String attributeName) {
        final SettableFuture<byte[]> future = SettableFuture.create();
        Futures.addCallback(sessionStore.sessionExists(clientId), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean isConnected) {
                if (isConnected != null && isConnected) {
                    Futures.addCallback(persistence.readAttribute(new CompoundKey(new PrimaryKey(false, clientId), attributeName)), new FutureCallback<byte[]>() {
                        @Override
                        public void onSuccess(@Nullable byte[] buffer) {
                            // Whatever the store returns, null included, is passed through
                            // unchanged.
                            future.set(buffer);
                        }

                        @Override
                        public void onFailure(@NotNull Throwable throwable) {
                            logger.debug("Failed to retrieve attribute {} for client {}.", attributeName, clientId, throwable);
                            // A read failure is flattened to null, so callers cannot tell it apart
                            // from a null value returned by the store.
                            future.set(null);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                logger.debug("Failed to retrieve session for client {}.", clientId, throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    @NotNull
    @Override
    public ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(@NotNull final String clientId) {
        final SettableFuture<ImmutableMap<String, byte[]>> future = SettableFuture.create();
        Futures.addCallback(sessionStore.sessionExists(clientId), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean isConnected) {
                if (isConnected != null && isConnected) {
                    // Reads by the PrimaryKey alone, with no attribute name, to fetch the client's
                    // ValueSet as a whole.
                    Futures.addCallback(persistence.readValuesForKey(new PrimaryKey(false, clientId)), new FutureCallback<ValueSet>() {
                        public void onSuccess(@Nullable ValueSet buffers) {
                            if (buffers == null) {
                                // A null ValueSet yields a null map, not an empty one.
                                future.set(null);
                            } else {
                                final ImmutableSet<Record> values = buffers.getValues();
                                // ImmutableMap.builder keeps insertion order, and build throws
                                // IllegalArgumentException if two entries share a name.
                                final ImmutableMap.Builder<String, byte[]> builder = ImmutableMap.builder();
                                for (Record v : values) {
                                    // Records missing a name or data are skipped; for example,
                                    // three records of which one has null data give a two-entry
                                    // map.
                                    if (v.getName() != null && v.getData() != null) {
                                        builder.put(v.getName(), v.getData());
                                    }
                                }
                                future.set(builder.build());
                            }
                        }

                        @Override
                        public void onFailure(@NotNull Throwable throwable) {
                            logger.debug("Failed to retrieve attributes for client {}.", clientId, throwable);
                            // A failure also yields a null map, the same result as a null
                            // ValueSet.
                            future.set(null);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                logger.debug("Failed to retrieve session for client {}.", clientId, throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    @NotNull
    @Override
    public ListenableFuture<byte[]> removeAttribute(@NotNull final String clientId, @Nullable final String attributeName) {
        final SettableFuture<byte[]> future = SettableFuture.create();
        Futures.addCallback(sessionStore.sessionExists(clientId), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean isConnected) {
                if (isConnected != null && isConnected) {
                    // attributeName may be null here, as clearAttributes passes it, and goes into
                    // the CompoundKey as is; the future completes with the bytes
                    // readAttributeRemote returns.
                    Futures.addCallback(persistence.readAttributeRemote(new CompoundKey(new PrimaryKey(false, clientId), attributeName)), new FutureCallback<byte[]>() {
                        public void onSuccess(@Nullable byte[] buffer) {
                            future.set(buffer);
                        }

                        @Override
                        public void onFailure(@NotNull Throwable throwable) {
                            logger.debug("Failed to remove attribute {} for client {}.", attributeName, clientId, throwable);
                            // A store failure becomes a null result, which clearAttributes then
                            // reports as success.
                            future.set(null);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                logger.debug("Failed to retrieve session for client {}.", clientId, throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> clearAttributes(@NotNull String clientId) {
        // Passes a null attribute name, so the session check and the store call are exactly those
        // of removeAttribute.
        final ListenableFuture<byte[]> future = removeAttribute(clientId, null);
        final SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<byte[]>() {
            @Override
            public void onSuccess(@Nullable byte[] removed) {
                // The returned bytes are dropped; any normal completion, including a null from a
                // swallowed store failure, counts as success.
                result.set(null);
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                // removeAttribute sets an exception only from its session check, so what arrives
                // here is that NoSuchClientIdException.
                result.setException(throwable);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }
}
