/*
 * Declares one import for each kind of backup entity, and each returns a future that completes
 * once the entity is stored. The importEntity overloads forward to these imports, so a caller can
 * use the same method name for every kind. Java picks the overload from the argument's declared
 * type when the code is compiled.
 */
package backup.importer;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;

/**
 * Imports one entity read from a backup file into the live stores; the future ends when it is
 * stored. importEntity picks the import by the entity's type.
 */
public interface BackupImporter {

    /**
     * Implementations supply these five methods; the importEntity defaults add no work of their
     * own.
     */
    @NotNull ListenableFuture<Void> importClientSession(@NotNull ClientSessionFromXML sessionFromXML);

    @NotNull ListenableFuture<Void> importSubscription(@NotNull SubscriptionFromXML subscriptionFromXML);

    @NotNull ListenableFuture<Void> importRetainedMessage(@NotNull RetainedMessageFromXML retainedMessageFromXML);

    @NotNull ListenableFuture<Void> importAttribute(@NotNull AttributeFromXML attributeFromXML);

    @NotNull ListenableFuture<Void> importQueuedMessage(@NotNull QueuedMessageFromXML queuedMessageFromXML);

    /**
     * The argument's declared type must be one of the five XML classes; an entity typed only as
     * Object matches none of these overloads and won't compile.
     */
    default @NotNull ListenableFuture<Void> importEntity(final @NotNull ClientSessionFromXML sessionFromXML) {
        return importClientSession(sessionFromXML);
    }

    default @NotNull ListenableFuture<Void> importEntity(final @NotNull SubscriptionFromXML subscriptionFromXML) {
        return importSubscription(subscriptionFromXML);
    }

    default @NotNull ListenableFuture<Void> importEntity(final @NotNull RetainedMessageFromXML retainedMessageFromXML) {
        return importRetainedMessage(retainedMessageFromXML);
    }

    default @NotNull ListenableFuture<Void> importEntity(final @NotNull AttributeFromXML attributeFromXML) {
        return importAttribute(attributeFromXML);
    }

    /**
     * A new entity kind needs both a new abstract import and a matching overload here to be
     * reachable through importEntity.
     */
    default @NotNull ListenableFuture<Void> importEntity(final @NotNull QueuedMessageFromXML queuedMessageFromXML) {
        return importQueuedMessage(queuedMessageFromXML);
    }
}
