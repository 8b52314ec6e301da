package authentication;

import annotations.NotNull;
import annotations.Nullable;

import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterLoginOutput;

import extensiontasks.AuthenticationContext;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The shared decision of the extension authenticators for one login. An authenticator may defer
 * its decision with {@link #async}; the {@link extensiontasks.AuthenticationExecutor} then waits
 * for {@link Async#resume()} or the timeout, after which the fallback decides.
 */
public class AuthenticationResult implements ControlCenterLoginOutput {

    public enum AuthenticationStatus {
        UNDECIDED,
        CONTINUE,
        SUCCESS,
        FAILED
    }

    private final @Nullable AuthenticationContext context;
    private volatile @NotNull AuthenticationStatus status = AuthenticationStatus.UNDECIDED;
    private volatile @NotNull UserPermissions userPermissions = new UserPermissions(Set.of(), false);
    private volatile boolean processed;
    private volatile boolean async;
    private volatile boolean timedOut;
    private volatile @Nullable TimeoutFallback timeoutFallback;
    private volatile @NotNull Duration timeout = Duration.ZERO;
    private volatile @NotNull CountDownLatch resumed = new CountDownLatch(0);

    public AuthenticationResult(final @Nullable AuthenticationContext context) {
        this.context = context;
    }

    public AuthenticationResult(final @NotNull AuthenticationResult other) {
        this.context = other.context;
        this.status = other.status;
        this.userPermissions = other.userPermissions;
        this.processed = other.processed;
        this.async = other.async;
        this.timedOut = other.timedOut;
        this.timeoutFallback = other.timeoutFallback;
        this.timeout = other.timeout;
    }

    public @NotNull AuthenticationStatus getStatus() {
        return status;
    }

    public @NotNull UserPermissions getUserPermissions() {
        return userPermissions;
    }

    @Override
    public void authenticateSuccessfully() {
        status = AuthenticationStatus.SUCCESS;
    }

    @Override
    public void authenticateSuccessfully(final @NotNull Set<String> roles) {
        userPermissions = new UserPermissions(roles, true);
        status = AuthenticationStatus.SUCCESS;
    }

    @Override
    public void failAuthentication() {
        status = AuthenticationStatus.FAILED;
    }

    @Override
    public void nextExtensionOrDefault() {
        status = AuthenticationStatus.CONTINUE;
    }

    @Override
    public @NotNull Async async(final @NotNull Duration timeout, final @NotNull TimeoutFallback fallback) {
        final CountDownLatch latch = new CountDownLatch(1);
        this.resumed = latch;
        this.timeout = timeout;
        this.timeoutFallback = fallback;
        this.async = true;
        return latch::countDown;
    }

    /**
     * Waits until the deferred decision is resumed; marks the result timed out when the timeout
     * passes first. Returns at once for a result that is not waiting.
     */
    public void awaitResume() throws InterruptedException {
        if (!resumed.await(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)) {
            timedOut = true;
        }
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public @Nullable TimeoutFallback getTimeoutFallback() {
        return timeoutFallback;
    }

    /**
     * An authenticator has run on this result; if it left no decision, the login fails.
     */
    public void markProcessed() {
        processed = true;
    }

    public boolean shouldFailWhenUndecided() {
        return processed;
    }

    public void markFailed() {
        status = AuthenticationStatus.FAILED;
    }

    public void markSucceeded() {
        status = AuthenticationStatus.SUCCESS;
    }
}
