package request;

/**
 * A message sent between cluster nodes. Its name shows in logs and errors; implementations give it
 * as getRequestName(), name() or getType(), and getRequestName() reads whichever one is given.
 */
public interface Request {

    default String getRequestName() {
        return name();
    }

    default String name() {
        return getType();
    }

    default String getType() {
        return getClass().getSimpleName();
    }
}
