package options;

import app.response.AsyncRequest;
import com.google.common.collect.ImmutableMap;

/**
 * The default handling of a node state answer: the answer completes the future and every other
 * end fails it.
 */
@SuppressWarnings("rawtypes")
public class DefaultRequestOptions extends AsyncRequest<ImmutableMap, Object> {
}
