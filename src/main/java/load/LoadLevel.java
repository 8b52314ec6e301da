package load;

/**
 * How loaded a resource of the node is. The publish credit service divides the global credits by
 * the squared value plus one.
 */
public enum LoadLevel {
    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private final int value;

    LoadLevel(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The level of a used fraction (0..1) of a resource.
     */
    public static LoadLevel of(final double usedFraction) {
        if (usedFraction >= 0.95) {
            return HIGH;
        }
        if (usedFraction >= 0.85) {
            return MEDIUM;
        }
        if (usedFraction >= 0.7) {
            return LOW;
        }
        return NONE;
    }
}
