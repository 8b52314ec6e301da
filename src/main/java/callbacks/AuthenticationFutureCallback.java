package callbacks;

import annotations.NotNull;

import errors.ErrorReporter;

/**
 * Receives the output of each extension task of one kind. A task that throws is reported and not
 * counted.
 */
public abstract class AuthenticationFutureCallback<T> {

    private final @NotNull Class<?> taskClass;
    private final @NotNull String name;

    protected AuthenticationFutureCallback(final @NotNull Class<?> taskClass, final @NotNull String name) {
        this.taskClass = taskClass;
        this.name = name;
    }

    public abstract void onResult(@NotNull T output);

    public void onFailure(final @NotNull Throwable throwable) {
        ErrorReporter.handleException(name + " task " + taskClass.getSimpleName() + " failed", throwable);
    }
}
