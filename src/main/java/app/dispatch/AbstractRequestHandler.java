package app.dispatch;

import messaging.MessageStatus;
import messaging.RequestResponse;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;

/**
 * Ownership checks for simple requests
 */
public abstract class AbstractRequestHandler extends ResponseFutureHandler {

    protected final ClientScope localRegistry;
    protected final ClientScope remoteRegistry;
    protected final NodeIdentity identity;
    protected final int replicationFactor;

    /**
     * replicationFactor is the size passed to every getReplicas call. Every check calls equals on
     * the result of getOwner, so getOwner must not return null for any key that reaches these
     * methods.
     */
    protected AbstractRequestHandler(final ClientScope localRegistry, final ClientScope remoteRegistry, final NodeIdentity identity, int replicationFactor) {
        this.localRegistry = localRegistry;
        this.remoteRegistry = remoteRegistry;
        this.identity = identity;
        this.replicationFactor = replicationFactor;
    }

    /**
     * Checks if the local node is the current owner of the given key.
     *
     * @param key      the key
     * @param response the request response, used if the node is not the owner
     * @param typeToken the type token used to differentiate between Void and a concrete type.
     * @return true if the local node is the current owner, false otherwise.
     */
    protected <T> boolean isOwnedLocally(final String key, final RequestResponse response, final Class<T> typeToken) {
        // If the local node is the owner, return true
        if (localRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // The NOT_RESPONSIBLE reply is sent here, so a caller that gets false only needs to stop.
        // Void requests get a bare status. Other types get the status with a null result, so the
        // reply shape follows the request's result type.
        if (typeToken.equals(Void.class)) {
            response.sendStatus(MessageStatus.NOT_RESPONSIBLE);
        } else {
            response.sendStatusWithResult(MessageStatus.NOT_RESPONSIBLE, null);
        }
        return false;
    }

    /**
     * Checks if the value of the given key can be reached from the local node.
     *
     * @param key      the key
     * @param response the request response, used if the node is not responsible
     * @param typeToken the type token used to differentiate between Void and a concrete type.
     * @return true if the local node is owner or replica in the local or the remote registry, false otherwise.
     */
    protected <T> boolean isAccessible(final String key, final RequestResponse response, final Class<T> typeToken) {
        // If the local node is in the replica set, return true
        if (localRegistry.getReplicas(key, replicationFactor).contains(identity.getNodeId())) {
            return true;
        }

        // OR the local node is in the replica set of the remote registry
        if (remoteRegistry.getReplicas(key, replicationFactor).contains(identity.getNodeId())) {
            return true;
        }

        // OR the local node is the owner according to the remote registry
        if (remoteRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // If the local node is the owner, return true
        if (localRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // Reached only when this node is neither owner nor replica in the local registry or the
        // remote registry. Any one match is enough, so the order of the checks only decides which
        // lookups run first.
        if (typeToken.equals(Void.class)) {
            response.sendStatus(MessageStatus.NOT_RESPONSIBLE);
        } else {
            response.sendStatusWithResult(MessageStatus.NOT_RESPONSIBLE, null);
        }
        return false;
    }

    /**
     * Checks if the local node is the owner or part of the replica set of the given key.
     *
     * @param key      the key
     * @param response the request response, used if the node is not responsible
     * @param typeToken the type token used to differentiate between Void and a concrete type.
     * @return true if the local node is the current owner or a replica, false otherwise.
     */
    protected <T> boolean isReplicaOwner(final String key, final RequestResponse response, final Class<T> typeToken) {
        // If the local node is the owner, return true
        if (localRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // If the local node is in the replica set, return true
        if (localRegistry.getReplicas(key, replicationFactor).contains(identity.getNodeId())) {
            return true;
        }

        // Unlike isAccessible, only the local registry counts here. A node that is owner or
        // replica only in the remote registry gets NOT_RESPONSIBLE.
        if (typeToken.equals(Void.class)) {
            response.sendStatus(MessageStatus.NOT_RESPONSIBLE);
        } else {
            response.sendStatusWithResult(MessageStatus.NOT_RESPONSIBLE, null);
        }
        return false;
    }


}
