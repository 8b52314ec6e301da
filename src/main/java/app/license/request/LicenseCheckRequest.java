package app.license.request;

import app.tag.ClusterMessage;

/**
 * Asks a node to recompute the CPU totals of the cluster's licences; answered at once.
 */
public final class LicenseCheckRequest implements ClusterMessage {
}
