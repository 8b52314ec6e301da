package queue;

import annotations.NotNull3;

import request.Request;

/**
 * Carries only a sharedName. It implements Request rather than FlowDescriptor and defines no
 * getKey.
 */
public class SharedPublishAvailableRequest implements Request {

    @NotNull3
    private final String sharedName;

    public SharedPublishAvailableRequest(@NotNull3 final String sharedName) {
        this.sharedName = sharedName;
    }

    @NotNull3
    public String getSharedName() {
        return sharedName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "SharedPublishAvailableRequest";
    }
}
