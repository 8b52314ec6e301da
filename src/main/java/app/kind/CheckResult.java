/*
 * Holds the outcome of a check as a success flag and a reason string. The successful form carries
 * an empty reason and OK is a shared successful instance, while a failure needs the constructor
 * that takes a reason.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.base.Preconditions;

/**
 * Represents successful check or failure along with error message
 *
 */
public class CheckResult {

    @NotNull
    public static CheckResult OK = new CheckResult(true);

    private final boolean success;
    @NotNull
    private final String reason;

    /**
     * Create successful result
     */
    public CheckResult(final boolean success) {
        // Passing false here throws IllegalArgumentException, so only successful results come from
        // this constructor.
        Preconditions.checkArgument(success, "Reason string must be present if the check fails");
        this.success = success;
        reason = "";
    }

    /**
     * Create result with the given reason
     */
    public CheckResult(final boolean success, @NotNull final String reason) {
        Preconditions.checkNotNull(reason, "Reason string must not be null");
        this.success = success;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    @NotNull
    public String getReason() {
        return reason;
    }
}
