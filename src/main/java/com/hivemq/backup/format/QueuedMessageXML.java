package com.hivemq.backup.format;

import annotations.NotNull;
import annotations.Nullable;

/**
 * Names of the queued-message kinds in backup XML files (the "type" element).
 */
public final class QueuedMessageXML {

    private QueuedMessageXML() {
    }

    public enum QueuedMessageType {
        PUBLISH("publish"),
        PUBREL("pubrel");

        private final @NotNull String name;

        QueuedMessageType(final @NotNull String name) {
            this.name = name;
        }

        public @NotNull String getName() {
            return name;
        }

        /**
         * @return the type written under this name, null if there is none
         */
        public static @Nullable QueuedMessageType fromName(final @Nullable String name) {
            for (final QueuedMessageType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
