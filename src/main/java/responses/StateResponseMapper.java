package responses;

import app.kind.ClusterState;
import app.kind.StateSynchronizer;

import com.google.common.base.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the coordinator's answer to a state request as a map of node id to {@link ClusterState},
 * leaving out entries that are not node states.
 */
@SuppressWarnings("rawtypes")
public class StateResponseMapper implements Function<Map, Map> {

    private static final Logger log = LoggerFactory.getLogger(StateResponseMapper.class);

    private final StateSynchronizer synchronizer;

    public StateResponseMapper(final StateSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    @Override
    public Map apply(final Map response) {
        if (response == null) {
            return null;
        }
        final Map<String, ClusterState> states = new HashMap<>();
        for (final Object entry : response.entrySet()) {
            final Map.Entry e = (Map.Entry) entry;
            if (e.getKey() instanceof String && e.getValue() instanceof ClusterState) {
                states.put((String) e.getKey(), (ClusterState) e.getValue());
            } else {
                log.debug("Ignoring node state entry {} of {}", e, synchronizer);
            }
        }
        return states;
    }
}
