package app.tag;

import request.Request;

/**
 * A cluster-wide message that is not routed by key: the receiver handles it on the shared
 * executor rather than on a bucket.
 */
public interface ClusterMessage extends Request {
}
