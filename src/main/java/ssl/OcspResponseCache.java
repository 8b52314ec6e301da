package ssl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import annotations.Nullable;
import certificate.CertificateId;
import app.config.ConfigReader;
import executors.OcspExecutorQualifier;

/**
 * This class caches the currently valid responses of the OCSP responder,
 * or, when none could be fetched yet, a future set to {@code null} on failure.
 */
@Singleton
public class OcspResponseCache {

    private static final Logger logger = LoggerFactory.getLogger(OcspResponseCache.class);


    private final @NotNull ListeningScheduledExecutorService executor;

    /**
     * A request builder to create the HTTP requests to fetch the OCSP response.
     */
    private final @NotNull OcspRequestBuilder requestBuilder;

    /**
     * The cache, maps the certificate ID to its cache entry.
     */
    private final @NotNull ConcurrentHashMap<CertificateId, CacheEntry> entries = new ConcurrentHashMap<>();

    private final int requestTimeout;

    private final boolean useNonce;

    private final int maxRetries;

    private final int retryInterval;

    private final boolean useSha256;


    @Inject
    public OcspResponseCache(@OcspExecutorQualifier @NotNull ListeningScheduledExecutorService executor,
                             @NotNull OcspRequestBuilder requestBuilder,
                             @NotNull ConfigReader configReader) {
        this.executor = executor;
        this.requestBuilder = requestBuilder;
        this.requestTimeout = configReader.getInt("ssl.native.ocsp.request.timeout");
        this.useNonce = configReader.getBoolean("ssl.native.ocsp.request.nonce");
        this.maxRetries = configReader.getInt("ssl.native.ocsp.request.max.retries.invalid");
        this.retryInterval = configReader.getInt("ssl.native.ocsp.request.retry.fail.interval");
        this.useSha256 = configReader.getBoolean("ssl.native.ocsp.digest.sha256");
    }

    /**
     * Returns a future for the OCSP response for the provided certificate ID.
     * A {@code null} value indicates that there is no currently valid OCSP response
     * or that the OCSP request failed.
     *
     * @param certId The certificate ID.
     * @return The response wrapped in a future - or if the OCSP request failed,
     * a future holding {@code null}.
     */
    @NotNull ListenableFuture<@Nullable OCSPResp> getOcspResponse(@NotNull CertificateId certId) {
        // Check if we have a cache entry
        final CacheEntry entry = this.entries.get(certId);
        // There is no cache entry, we have to fetch
        if (entry == null) return fetchOcspResponse(certId);
        // There is a cache entry with either a response or a future
        OCSPResp response = entry.response;
        // The cache has a response, return it
        if (response != null) return Futures.immediateFuture(response);
        // Return immediate null if the request failed previously
        if (!entry.hasResponse) {
            return Futures.immediateFuture(null);
        }
        // Otherwise return a future as a fetch task is in progress
        return entry.future;
    }

    /**
     * Initializes fetching the OCSP response for the certificate ID.
     *
     * @param certId The certificate ID.
     * @return The future for the response, holding {@code null} if the request failed.
     */
    synchronized @NotNull ListenableFuture<@Nullable OCSPResp> fetchOcspResponse(@NotNull CertificateId certId) {
        CacheEntry existingEntry = this.entries.get(certId);
        if (existingEntry != null) {
            // A cache entry must have been added by another request already
            // rendering our call to fetchResponse unnecessary.
            // We therefore exit early to avoid any duplicate OCSP requests.
            return existingEntry.future;
        }

        // There is no cache entry, so we create it and add it to the cache ...
        CacheEntry entry = new CacheEntry();
        this.entries.put(certId, entry);
        // ... grab the future before starting the initial request ...
        SettableFuture<OCSPResp> future = entry.future;
        // ... and actually start the request.
        this.executor.execute(new OcspFetchTask(certId, 0, entry));

        return future;
    }

    /**
     * Evicts the OCSP response cache entry for a certificate ID, including scheduled refresh requests.
     *
     * @param certId the certificate ID
     */
    void evict(@NotNull CertificateId certId) {
        CacheEntry entry = entries.remove(certId);
        if (entry != null) {
            // Mark as evicted, so that the fetch task does not schedule further requests
            entry.evicted = true;
            entry.future.set(null);

            var refreshTask = entry.refreshTask;
            if (refreshTask != null) {
                refreshTask.cancel(false);
            }
        }
    }


    /**
     * Counts the number of cached responses. This method should only be used
     * for unit testing purposes.
     *
     * @return The number of cached entries.
     */
    @VisibleForTesting
    int countCachedResponses() {
        return (int) this.entries.values().stream().filter(entry -> entry.response != null).count();
    }

    /**
     * This class holds an entry for a certificate ID in the cache.
     * There is max one cached response ({@link #response}) and a future ({@link #future})
     * which will be set, when a response is fetched or the fetch attempt failed.
     * A cache entry has no response and its future is set to null, when there is
     * no valid response, i.e., before fetching a response for the first time
     * or when previous fetching attempts failed continuously.
     */
    static class CacheEntry {
        /**
         * The currently valid OCSP response (if one has been fetched).
         */
        volatile @Nullable OCSPResp response;

        /**
         * The future to be completed when the currently valid response is available
         * (if one has been fetched).
         */
        volatile @NotNull SettableFuture<OCSPResp> future = SettableFuture.create();

        /**
         * The task running response refresh requests, which should be cancelled
         * when eviction is requested.
         */
        volatile @Nullable ScheduledFuture<?> refreshTask;

        /**
         * Indicates whether a response has successfully been fetched or not.
         */
        volatile boolean hasResponse = true;

        /**
         * The flag indicating whether this entry has been evicted from the cache and all scheduled requests
         * should be cancelled.
         */
        volatile boolean evicted = false;
    }

    /**
     * A task to fetch an OCSP response for a certificate ID.
     * The {@link #run()} method sends the HTTP request to the responder and handles the response.
     * After each attempt, the task schedules a follow-up task for itself, after the retry interval
     * if the request has failed, or after the certificate's refresh interval otherwise.
     * Upon success, the response will be set in the cache map and the attached handlers
     * notified.
     */
    class OcspFetchTask implements Runnable {

        private final @NotNull CertificateId certId;
        private final int attempt;
        private final @NotNull CacheEntry entry;

        OcspFetchTask(@NotNull CertificateId certId,
                      int attempt,
                      @NotNull CacheEntry entry) {
            this.certId = certId;
            this.attempt = attempt;
            this.entry = entry;
        }

        @Override
        public void run() {
            // Null indicates that the OCSP request failed.
            OCSPResp newResponse = null;
            try {
                var request = requestBuilder.createRequest(this.certId);
                var issuer = this.certId.getIssuer();
                newResponse = OcspFetcher.fetch(request,
                        issuer,
                        requestTimeout,
                        useNonce,
                        useSha256);
            } catch (Exception e) {
                logger.warn("Error while fetching OCSP response: {}", e.getMessage());
                logger.debug("Original exception: ", e);
            }

            // Update the entry information
            int nextAttempt;
            int refreshInterval;
            entry.hasResponse = newResponse != null;
            if (newResponse != null) {
                // The request was successful, we have to update the cache,
                // and reset the parameters
                nextAttempt = 0;
                refreshInterval = this.certId.getRefreshInterval();
                entry.response = newResponse;
            } else {
                // The response could not be fetched or the response could not be parsed.
                nextAttempt = this.attempt + 1;
                refreshInterval = retryInterval;

                if (entry.response == null) {
                    logger.warn("OCSP response is not available and will not be included in the server's handshake response until a valid response can be fetched from the OCSP responder.");
                }
                if (nextAttempt >= maxRetries) {
                    // We exceeded the maximum retries
                    // Reset the response if the response we have is not valid anymore
                    if (entry.response != null) {
                        // Remove the response from the cache, so that we do not staple it.
                        entry.response = null;
                        logger.warn("Cached OCSP response is removed as the as the OCSP responder could not be reached " +
                                "within {} retries.", maxRetries);
                    }
                }
            }

            // Set the future to complete attached handlers
            entry.future.set(newResponse);

            // Execute the follow-up task, if the execution has not been cancelled
            // (by some eviction event)
            if (!entry.evicted && !executor.isShutdown()) {
                // We recreate the future so that other handlers can attach and wait
                // for the next fetch attempt to succeed (if necessary).
                entry.future = SettableFuture.create();
                // We start the follow-up task.
                OcspFetchTask refreshTask = new OcspFetchTask(this.certId,
                        nextAttempt,
                        entry);
                // Scheduled after the retry interval on failure or the refresh interval on success
                ScheduledFuture<?> future = executor.schedule(refreshTask,
                        refreshInterval,
                        TimeUnit.SECONDS);

                entry.refreshTask = future;
                // In case eviction is requested at the same time we should cancel and complete the future just in case
                if (entry.evicted) {
                    future.cancel(false);
                    entry.future.set(null);
                }
            }
        }

    }


}
