/*
 * Lives in the handler's own package so that its public create method can pass a caller's session
 * store, queues, config, metrics, bucket coordinator, scope and identity through to the
 * constructor.
 */
package cluster;

import app.clientqueue.AsyncEntryStore;
import app.config.ConfigReader;

import buckets.BucketCoordinator;

import cluster.dispatch.NodeIdentity;

import com.codahale.metrics.MetricRegistry;

import metrics.MetricsHolder;

import notifications.FailureNotifier;

import persistence.api.SessionStore;

import scope.ClientScope;

import time.TimeCalculator;

/**
 * Builds the publish handler (its constructor is package-private) for tests in other packages.
 */
public class PublishDeduplicationRequestHandlerAccess {

    public PublishDeduplicationRequestHandler create(final SessionStore sessions, final AsyncEntryStore queues,
                                                     final ConfigReader config, final MetricRegistry registry,
                                                     final MetricsHolder metrics, final BucketCoordinator buckets,
                                                     final ClientScope scope, final NodeIdentity identity) {
        // A fresh FailureNotifier and TimeCalculator are made on each call, so two handlers built
        // here share neither. The argument order must follow the constructor's, which puts the
        // notifier between the registry and the metrics holder.
        return new PublishDeduplicationRequestHandler(sessions, queues, config, registry, new FailureNotifier(), metrics,
                buckets, new TimeCalculator(), scope, identity);
    }
}
