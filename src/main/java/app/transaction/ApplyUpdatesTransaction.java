/*
 * Upserts client rows in an entity store inside the given transaction: for each subscription it
 * looks up the "Client" entity by client id, creates one when none exists, and then overwrites its
 * topic and connection status.
 */
package app.transaction;

import app.client.TopicSubscription;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalExecutable;

/**
 * Writes client rows into the client store: one "Client" entity per client id, updated in place.
 */
public class ApplyUpdatesTransaction implements StoreTransactionalExecutable {

    /**
     * These property names are also used by QueryTransaction to read the rows back.
     */
    public static final String CLIENT_ID = "Client ID";
    public static final String TOPIC = "Topic";
    public static final String CONNECTION_STATUS = "Connection Status";

    private final Set<TopicSubscription> updates;

    public ApplyUpdatesTransaction(final Set<TopicSubscription> updates) {
        this.updates = updates;
    }

    @Override
    public void execute(final StoreTransaction tx) {
        for (final TopicSubscription update : updates) {
            // getFirst gives null when no entity has this id. Two subscriptions with the same
            // client id update one entity, so the one iterated last keeps its topic and status.
            Entity client = tx.find("Client", CLIENT_ID, update.getClientId()).getFirst();
            if (client == null) {
                client = tx.newEntity("Client");
                client.setProperty(CLIENT_ID, update.getClientId());
            }
            client.setProperty(TOPIC, update.getTopic());
            client.setProperty(CONNECTION_STATUS, update.isConnected());
        }
    }
}
