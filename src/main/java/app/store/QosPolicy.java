/*
 * Holds a non-null Qos with two long values, timeout and deadline, in final fields exposed only
 * through getters.
 */
package app.store;

import annotations.NotNull;

import com.google.common.base.Preconditions;

import mqtt.Qos;

public class QosPolicy {

    private final Qos qos;
    private final long timeout;
    private final long deadline;

    public QosPolicy(@NotNull Qos qos, long timeout, long deadline) {
        this.deadline = deadline;
        // Throws NullPointerException for a null qos; neither long is range-checked.
        Preconditions.checkNotNull(qos, "Qos must not be null");
        this.qos = qos;
        this.timeout = timeout;
    }

    public Qos getQos() {
        return qos;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getDeadline() {
        return deadline;
    }
}
