package traceconfig;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import com.google.common.collect.ImmutableSet;
import packets.Packet;

import java.time.LocalDateTime;

/**
 * What a trace recording records and when: its name (which is also the name of its trace file),
 * the time window, the client id regexes, the topic regexes and the packet types.
 */
public class ClientConfig {

    private final String name;
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;
    private final ImmutableSet<String> clientIds;
    private final ImmutableSet<String> topics;
    private final ImmutableSet<Class<? extends Packet>> messageTypes;

    private ClientConfig(final Builder builder) {
        this.name = checkNotNull(builder.name, "name");
        this.startTime = checkNotNull(builder.startTime, "startTime");
        this.endTime = checkNotNull(builder.endTime, "endTime");
        this.clientIds = builder.clientIds;
        this.topics = builder.topics;
        this.messageTypes = builder.messageTypes;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull LocalDateTime getStartTime() {
        return startTime;
    }

    public @NotNull LocalDateTime getEndTime() {
        return endTime;
    }

    /**
     * @return regexes of the client ids to record; empty records every client
     */
    public @NotNull ImmutableSet<String> getClientIds() {
        return clientIds;
    }

    /**
     * @return regexes of the topics and topic filters to record; empty records every topic
     */
    public @NotNull ImmutableSet<String> getTopics() {
        return topics;
    }

    /**
     * @return the packet classes to record
     */
    public @NotNull ImmutableSet<Class<? extends Packet>> getMessageTypes() {
        return messageTypes;
    }

    public static class Builder {

        private String name;
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private ImmutableSet<String> clientIds = ImmutableSet.of();
        private ImmutableSet<String> topics = ImmutableSet.of();
        private ImmutableSet<Class<? extends Packet>> messageTypes = ImmutableSet.of();

        public Builder name(@NotNull final String name) {
            this.name = name;
            return this;
        }

        public Builder startTime(@NotNull final LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(@NotNull final LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder clientIds(@NotNull final ImmutableSet<String> clientIds) {
            this.clientIds = clientIds;
            return this;
        }

        public Builder topics(@NotNull final ImmutableSet<String> topics) {
            this.topics = topics;
            return this;
        }

        public Builder messageTypes(@NotNull final ImmutableSet<Class<? extends Packet>> messageTypes) {
            this.messageTypes = messageTypes;
            return this;
        }

        public ClientConfig build() {
            return new ClientConfig(this);
        }
    }
}
