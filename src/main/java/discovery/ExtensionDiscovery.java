package discovery;

/**
 * Marks a cluster discovery configuration under which the nodes come from the extensions'
 * discovery callbacks (see extension.services.ClusterDiscoveryService), chosen by the setting
 * cluster.discovery=extensions; the shipped settings use the static member list.
 */
public interface ExtensionDiscovery {
}
