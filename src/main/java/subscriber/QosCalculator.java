package subscriber;

/**
 * Packs the delivery flags of a subscription into the byte kept with it in the topic tree: bit 0
 * shared, bit 1 retain as published, bit 2 no local.
 */
public final class QosCalculator {

    public static final byte SHARED = 1;
    public static final byte RETAIN_AS_PUBLISHED = 2;
    public static final byte NO_LOCAL = 4;

    private QosCalculator() {
    }

    public static byte calculate(final boolean shared, final boolean retainAsPublished, final boolean noLocal) {
        return (byte) ((shared ? SHARED : 0) | (retainAsPublished ? RETAIN_AS_PUBLISHED : 0) | (noLocal ? NO_LOCAL : 0));
    }
}
