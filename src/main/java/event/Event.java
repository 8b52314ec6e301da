package event;

import backend.Backend;

/**
 * A queue entry that is kept as a PUBREL (see app.clientqueue.GroupEntry).
 */
public interface Event extends Backend {
}
