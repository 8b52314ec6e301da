/*
 * Holds one dashboard attention message with its severity, its type and a changeable last-seen
 * time, and sorts entries by that time.
 */
package model;

import annotations.NotNull;

import java.util.Comparator;
import java.util.Objects;

/**
 * One message in the dashboard's attention list. Two entries are equal when message, severity and
 * type are; the timestamp only tells when it was seen last. The natural order is the newest
 * first.
 */
public class AttentionEntry implements Comparable<AttentionEntry> {

    /**
     * Sorts by timestamp descending and breaks ties by message text. Entries at 200 and 100 put
     * 200 first, and at equal times "a" comes before "b". Severity and type play no part in the
     * order.
     */
    private static final Comparator<AttentionEntry> ORDER =
            Comparator.comparingLong(AttentionEntry::getTimestamp).reversed()
                    .thenComparing(AttentionEntry::getMessage);

    private long timestamp;
    private @NotNull String message;
    private @NotNull Severity severity;
    private @NotNull AttentionType type;

    public AttentionEntry(
            final long timestamp,
            final @NotNull String message,
            final @NotNull Severity severity,
            final @NotNull AttentionType type) {
        this.timestamp = timestamp;
        this.message = message;
        this.severity = severity;
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only the timestamp can change. Because equals and hashCode leave it out, updating it keeps
     * the entry findable in a hash set or map.
     */
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public @NotNull String getMessage() {
        return message;
    }

    public @NotNull Severity getSeverity() {
        return severity;
    }

    public @NotNull AttentionType getType() {
        return type;
    }

    @Override
    public int compareTo(final @NotNull AttentionEntry other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttentionEntry)) {
            return false;
        }
        final AttentionEntry that = (AttentionEntry) o;
        // Severity and type are enums, so == compares them. The timestamp is left out, so entries
        // seen at 100 and at 200 with the same text, severity and type are equal.
        return message.equals(that.message) && severity == that.severity && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, severity, type);
    }

    @Override
    public String toString() {
        return severity + " " + message + " (" + timestamp + ")";
    }
}
