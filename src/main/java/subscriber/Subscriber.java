/*
 * A value object for a client's place in a shared group, compared by client id and QoS together.
 */
package subscriber;

import annotations.NotNull;

import java.util.Objects;

/**
 * One member of a shared subscription group, with the QoS granted to it.
 */
public class Subscriber {

    @NotNull
    private final String clientId;
    private final byte qos;

    public Subscriber(@NotNull final String clientId, final byte qos) {
        this.clientId = clientId;
        this.qos = qos;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public byte getQos() {
        return qos;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Subscriber)) {
            return false;
        }
        final Subscriber that = (Subscriber) o;
        // Both fields count, so the same client with two different QoS values makes two unequal
        // subscribers, and a set can hold both.
        return qos == that.qos && clientId.equals(that.clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, qos);
    }
}
