package app.binding;

/**
 * The persistence of client sessions and their subscriptions.
 */
public interface ClientSessionPersistence {

    /**
     * Who asked for a client to be disconnected, with its wire number.
     */
    enum DisconnectSource {
        EXTENSION(0);

        private final int number;

        DisconnectSource(final int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public static DisconnectSource fromNumber(final int number) {
            for (final DisconnectSource source : values()) {
                if (source.number == number) {
                    return source;
                }
            }
            throw new IllegalArgumentException("No DisconnectSource for number " + number);
        }
    }
}
