/*
 * Runs a control center login through the authenticator of each extension and reduces their
 * answers to one status. authenticate builds one request and one shared AuthenticationResult, then
 * hands an AuthenticatorInvoker per extension to the AuthenticationExecutor together with a single
 * AuthenticationCollector. The collector completes a future once a decisive answer or every
 * expected answer has arrived. A callback on that future maps the outcome to SUCCESS, CONTINUE or
 * FAILED and, on success, stores the user's roles in the AuthorizationContext. Because the
 * invokers share one result object, an invoker that finds a status already decided leaves the
 * result untouched.
 */
package controlcenter.auth;

import annotations.NotNull;

import authentication.AuthenticationRequest;
import authentication.AuthenticationResult;
import authentication.UserPermissions;

import callbacks.AuthenticationFutureCallback;
import callbacks.ClassLoaderFunction;

import classloader.ExtensionClassLoader;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;

import extensiontasks.AuthenticationContext;
import extensiontasks.AuthenticationExecutor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.AuthorizationContext;
import security.ControlCenterAuthenticators;
import security.Roles;

import settings.ControlCenterConfig;

import errors.ErrorReporter;

public class AuthenticationDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationDispatcher.class);

    private final @NotNull ControlCenterAuthenticators authenticators;
    private final @NotNull AuthorizationContext roleService;
    private final @NotNull AuthenticationExecutor authenticationExecutor;
    private final @NotNull ControlCenterConfig settings;
    private final @NotNull AuthenticationContext authenticationContext;

    @Inject
    public AuthenticationDispatcher(
            final @NotNull ControlCenterAuthenticators authenticators,
            final @NotNull AuthorizationContext roleService,
            final @NotNull AuthenticationExecutor authenticationExecutor,
            final @NotNull ControlCenterConfig settings,
            final @NotNull AuthenticationContext authenticationContext) {
        this.authenticators = authenticators;
        this.roleService = roleService;
        this.authenticationExecutor = authenticationExecutor;
        this.settings = settings;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Returns at once with a future that completes later. Both branches of the callback below
     * complete it with a status rather than with an exception. The request and the shared result
     * are created per call, so concurrent logins do not see each other's state.
     */
    public @NotNull ListenableFuture<AuthenticationResult.AuthenticationStatus> authenticate(
            final @NotNull String username, final @NotNull String password) {

        final SettableFuture<AuthenticationResult.AuthenticationStatus> resultFuture = SettableFuture.create();
        final Map<String, ControlCenterAuthenticator> extensionAuthenticators = authenticators.getAuthenticators();

        // One result object is shared by every invoker of this login, so each authenticator sees
        // the status left by those that ran before it.
        final AuthenticationResult aggregatedAuthenticationResult = new AuthenticationResult(authenticationContext);

        final AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password);

        final SettableFuture<AuthenticationResult> collectionFuture = SettableFuture.create();
        // expectedCount is the number of registered authenticators; the collector compares it with
        // the answers that reach its counting step.
        final AuthenticationCollector authenticationCollector =
                new AuthenticationCollector(extensionAuthenticators.size(), collectionFuture);

        for (final Map.Entry<String, ControlCenterAuthenticator> entry : extensionAuthenticators.entrySet()) {
            final AuthenticatorInvoker invoker =
                    new AuthenticatorInvoker(entry.getValue(), entry.getKey());
            // Each task gets the same collector, request and shared result; the invoker supplies
            // the extension's class loader and the onLogin call.
            authenticationExecutor.execute(authenticationCollector, authenticationRequest,
                    aggregatedAuthenticationResult, invoker);
        }

        // directExecutor runs this mapping on whichever thread completes collectionFuture, which
        // is the thread calling the collector's onResult.
        Futures.addCallback(collectionFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable AuthenticationResult authenticationResult) {

                // A null outcome is treated as a failed login.
                if (authenticationResult == null) {
                    resultFuture.set(AuthenticationResult.AuthenticationStatus.FAILED);
                    return;
                }

                switch (authenticationResult.getStatus()) {
                    case CONTINUE:
                        resultFuture.set(AuthenticationResult.AuthenticationStatus.CONTINUE);
                        break;
                    case SUCCESS:
                        // The cast requires the permissions object to be the internal
                        // UserPermissions type.
                        final UserPermissions userPermissions =
                                (UserPermissions) authenticationResult.getUserPermissions();
                        // Extension roles apply only when RBAC is enabled and the roles are either
                        // supplied or explicitly set. For example, with RBAC on and an empty,
                        // never-set permission set the user falls through to the default role.
                        // With RBAC off, every successful user gets the default role whatever the
                        // extension supplied.
                        final boolean useRbacAuth =
                                settings.isRbacEnabled() && (!userPermissions.asSet().isEmpty() ||
                                        userPermissions.isExplicitlySet());

                        if (useRbacAuth) {
                            // Use the roles supplied by the extension
                            roleService.setRoles(username, userPermissions.asSet());
                        } else {
                            // Otherwise the authenticated user gets the default role
                            roleService.setRoles(username, Sets.newHashSet(Roles.DEFAULT.getId()));
                        }
                        resultFuture.set(AuthenticationResult.AuthenticationStatus.SUCCESS);
                        break;
                    // Every status other than CONTINUE and SUCCESS ends as FAILED.
                    default:
                        resultFuture.set(AuthenticationResult.AuthenticationStatus.FAILED);
                        break;
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                // An exception in the collection stage still answers the caller with FAILED, and
                // the throwable goes to the error reporter.
                resultFuture.set(AuthenticationResult.AuthenticationStatus.FAILED);
                ErrorReporter.handleFailure(throwable);
            }
        }, MoreExecutors.directExecutor());

        return resultFuture;
    }

    /**
     * Adapts one extension authenticator to the executor's function shape. It receives the shared
     * request and result, and returns the same result object after possibly updating it.
     */
    private static class AuthenticatorInvoker implements ClassLoaderFunction<AuthenticationRequest, AuthenticationResult, AuthenticationResult> {

        private static final @NotNull String uncaughtExceptionMessage =
                "Uncaught exception was thrown in ControlCenterAuthenticator from extension. Extensions are responsible on their own to handle exceptions.";

        private final @NotNull ControlCenterAuthenticator authenticator;
        private final @NotNull String extensionId;

        AuthenticatorInvoker(
                final @NotNull ControlCenterAuthenticator authenticator, final @NotNull String extensionId) {
            this.authenticator = authenticator;
            this.extensionId = extensionId;
        }

        @Override
        @SuppressWarnings({"NullabilityAnnotations", "unchecked"})
        public @NotNull AuthenticationResult apply(
                final @NotNull AuthenticationRequest authenticationRequest,
                final @NotNull AuthenticationResult authenticationResult) {

            // Only a result that is still open (UNDECIDED or CONTINUE) reaches the extension. Once
            // SUCCESS or FAILED is set, this invoker passes the result through unchanged.
            if (authenticationResult.getStatus() == AuthenticationResult.AuthenticationStatus.UNDECIDED ||
                    authenticationResult.getStatus() == AuthenticationResult.AuthenticationStatus.CONTINUE) {

                try {
                    authenticator.onLogin(authenticationRequest, authenticationResult);
                    authenticationResult.markProcessed();
                } catch (final Throwable throwable) {
                    logger.warn(
                            "Uncaught exception was thrown from extension with id \"{}\" on control center authentication. The exception should be handled by the extension.",
                            extensionId);
                    logger.debug("Original exception:", throwable);
                    authenticationResult.markFailed();

                    ErrorReporter.handleException(uncaughtExceptionMessage, throwable);
                }
            }

            return authenticationResult;
        }

        @Override
        public @NotNull ClassLoader getClassLoader() {
            return getExtensionClassLoader();
        }

        public @NotNull ExtensionClassLoader getExtensionClassLoader() {
            // The cast requires the authenticator's class to be loaded by an ExtensionClassLoader;
            // any other loader makes it throw ClassCastException.
            return (ExtensionClassLoader) authenticator.getClass().getClassLoader();
        }
    }

    /**
     * Completes the shared future early for a timed-out async answer or a forced failure, and
     * otherwise when the counted answers reach expectedCount. SettableFuture ignores every set
     * after the first, so later answers cannot change an outcome already delivered.
     */
    private static class AuthenticationCollector
            extends AuthenticationFutureCallback<AuthenticationResult> {

        private static final @NotNull String collectorName = "ControlCenterAuthentication";

        private final @NotNull AtomicBoolean authenticated = new AtomicBoolean(false);
        private final int expectedCount;
        private final @NotNull AtomicInteger completedCount;
        private final @NotNull SettableFuture<AuthenticationResult> future;

        AuthenticationCollector(final int expectedCount, final @NotNull SettableFuture<AuthenticationResult> future) {
            super(AuthenticatorInvoker.class, collectorName);
            this.expectedCount = expectedCount;
            this.future = future;
            this.completedCount = new AtomicInteger(0);
        }

        @Override
        public void onResult(final @NotNull AuthenticationResult asyncOutput) {

            // A timed-out async answer settles the login at once according to its fallback:
            // FAILURE marks it failed, SUCCESS marks it succeeded. Neither case is counted.
            if (asyncOutput.isAsync() &&
                    asyncOutput.isTimedOut() &&
                    asyncOutput.getTimeoutFallback() == TimeoutFallback.FAILURE) {

                authenticated.set(true);
                asyncOutput.markFailed();
                future.set(asyncOutput);
                return;
            }

            if (asyncOutput.isAsync() &&
                    asyncOutput.isTimedOut() &&
                    asyncOutput.getTimeoutFallback() == TimeoutFallback.SUCCESS) {

                authenticated.set(true);
                asyncOutput.markSucceeded();
                future.set(asyncOutput);
                return;
            }

            // An answer still UNDECIDED that is set to fail in that state also completes the login
            // immediately, as a failure.
            if (asyncOutput.getStatus() == AuthenticationResult.AuthenticationStatus.UNDECIDED &&
                    asyncOutput.shouldFailWhenUndecided()) {

                asyncOutput.failAuthentication();
                future.set(asyncOutput);
                return;
            }

            // Normal answers are counted. With three authenticators, the third counted answer
            // brings the count to 3 and completes the future with a new result built from that
            // last output.
            if (completedCount.incrementAndGet() == expectedCount) {
                future.set(new AuthenticationResult(asyncOutput));
            }
        }
    }
}
