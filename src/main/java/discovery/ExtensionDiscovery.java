package discovery;

/**
 * Marks a cluster discovery configuration under which the nodes come from the extensions'
 * discovery callbacks (see extension.services.ClusterDiscoveryService). The shipped settings use
 * the static member list, so no configuration is one unless it is made so.
 */
public interface ExtensionDiscovery {
}
