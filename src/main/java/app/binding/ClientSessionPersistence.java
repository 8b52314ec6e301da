package app.binding;

import annotations.NotNull;

import clientsession.AttributeValue;

import clock.VectorClock;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

/**
 * The persistence of client sessions and their subscriptions.
 */
public interface ClientSessionPersistence {

    /**
     * Sends the session with its timestamp and version to every replica of the client id.
     */
    @NotNull
    ListenableFuture<Void> sendSubscriptionUpdates(@NotNull String clientId, @NotNull AttributeValue session, long timestamp,
                                                   @NotNull VectorClock version);

    /**
     * Drops the client's session on every replica of the client id, before it is sent to them again.
     */
    void resetClient(@NotNull String clientId);

    /**
     * Sends the client's session as stored on this node, with the given timestamp, to the node.
     */
    @NotNull
    ListenableFuture<Void> sendSessionUpdate(@NotNull String clientId, @NotNull String nodeId, long timestamp);

    /**
     * The client ids of the given ones whose session the node no longer holds.
     */
    @NotNull
    ListenableFuture<Set<String>> filterClientsByVersion(@NotNull String nodeId, @NotNull Set<String> clientIds);

    /**
     * Who asked for a client to be disconnected, with its wire number.
     */
    enum DisconnectSource {
        EXTENSION(0),
        CONTROL_CENTER(1);

        private final int number;

        DisconnectSource(final int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public static DisconnectSource fromNumber(final int number) {
            for (final DisconnectSource source : values()) {
                if (source.number == number) {
                    return source;
                }
            }
            throw new IllegalArgumentException("No DisconnectSource for number " + number);
        }
    }
}
