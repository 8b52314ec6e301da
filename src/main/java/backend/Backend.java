package backend;

/**
 * An entry kept in a client queue: a PUBLISH or a PUBREL.
 */
public interface Backend {
}
