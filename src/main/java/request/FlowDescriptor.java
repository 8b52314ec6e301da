package request;

/**
 * A request that carries the key it is routed by: requests with the same routing key run one after
 * the other on the same bucket. Implementations give the key as getKeyString(), key() or getKey(),
 * and getRoutingKey() reads whichever one is given. getKey() may return a typed key (a compound
 * key, for example); its string form is used then.
 */
public interface FlowDescriptor extends Request {

    default String getRoutingKey() {
        return getKeyString();
    }

    default String getKeyString() {
        return key();
    }

    default String key() {
        final Object key = getKey();
        return key == null ? null : key.toString();
    }

    default Object getKey() {
        return null;
    }
}
