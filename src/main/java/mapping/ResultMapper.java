package mapping;

import delivery.ClientPublishResult;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the answer to a batched publish: client id to that client's result. No answer is no
 * results.
 */
public class ResultMapper implements Function<Map, Map<String, ClientPublishResult>> {

    @Override
    public Map<String, ClientPublishResult> apply(final Map answer) {
        final Map<String, ClientPublishResult> results = new HashMap<>();
        if (answer != null) {
            ((Map<?, ?>) answer).forEach((clientId, result) -> results.put((String) clientId, (ClientPublishResult) result));
        }
        return results;
    }
}
