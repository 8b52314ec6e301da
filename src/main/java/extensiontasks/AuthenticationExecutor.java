package extensiontasks;

import annotations.NotNull;

import authentication.AuthenticationResult;

import callbacks.AuthenticationFutureCallback;
import callbacks.ClassLoaderFunction;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * Runs the extension authenticator tasks one after the other on one thread, each with its
 * extension's class loader, so every task sees the decision the previous ones left. A task whose
 * output went asynchronous is waited for until it resumes or its timeout passes; then the callback
 * gets the output. A task that throws fails the login.
 */
@Singleton
public class AuthenticationExecutor {

    private final @NotNull ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("control-center-authentication-%d").setDaemon(true).build());

    public <I> void execute(
            final @NotNull AuthenticationFutureCallback<AuthenticationResult> callback,
            final @NotNull I input,
            final @NotNull AuthenticationResult output,
            final @NotNull ClassLoaderFunction<I, AuthenticationResult, AuthenticationResult> task) {
        executor.execute(() -> {
            final Thread thread = Thread.currentThread();
            final ClassLoader previous = thread.getContextClassLoader();
            try {
                final AuthenticationResult result;
                try {
                    thread.setContextClassLoader(task.getClassLoader());
                    result = task.apply(input, output);
                } finally {
                    thread.setContextClassLoader(previous);
                }
                if (result.isAsync()) {
                    result.awaitResume();
                }
                callback.onResult(result);
            } catch (final Throwable throwable) {
                // A task that could not run decides nothing but a failed login.
                callback.onFailure(throwable);
                output.markFailed();
                callback.onResult(output);
            }
        });
    }
}
