package callbacks;

import annotations.NotNull;

import errors.ErrorReporter;

/**
 * Receives the output of each extension task of one kind; a task that throws is reported here.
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
