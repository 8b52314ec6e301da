/*
 * Carries one PublishMessage together with a list of PublishItems as a single request whose type
 * string is "BatchedPublishRequest". The constructor stores the list reference as passed, and
 * getPublishes returns that same reference, so later changes to the list show through it.
 */
package app.list;

import routing.PublishItem;

import java.util.List;

import publish.PublishMessage;

import request.Request;

/**
 * Wrapper für mehrere PublishItems mit gemeinsamer PublishMessage.
 */
public class BatchedPublishRequest implements Request {

    private final PublishMessage message;
    private final List<PublishItem> publishes;

    public BatchedPublishRequest(final PublishMessage message, final List<PublishItem> publishes) {
        this.message = message;
        this.publishes = publishes;
    }

    @Override
    public String getType() {
        return "BatchedPublishRequest";
    }

    public PublishMessage getMessage() {
        return message;
    }

    public List<PublishItem> getPublishes() {
        return publishes;
    }
}
