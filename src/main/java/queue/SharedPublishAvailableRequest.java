/*
 * Immutable Request carrying only a shared name and a fixed request name. It implements Request
 * rather than FlowDescriptor, so it has no getKey.
 */
package queue;

import annotations.NotNull;

import request.Request;

public class SharedPublishAvailableRequest implements Request {

    @NotNull
    private final String sharedName;

    public SharedPublishAvailableRequest(@NotNull final String sharedName) {
        this.sharedName = sharedName;
    }

    @NotNull
    public String getSharedName() {
        return sharedName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "SharedPublishAvailableRequest";
    }
}
