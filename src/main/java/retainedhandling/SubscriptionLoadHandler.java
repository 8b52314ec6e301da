package retainedhandling;

import app.kind.RetainedMessageService;

import common.AttributeScope;

import flowhandling.ServiceResultHandler;

/**
 * The answer to one batch of retained messages handed to another node, see {@link ServiceResultHandler}.
 */
public class SubscriptionLoadHandler extends ServiceResultHandler {

    private final AttributeScope scope;

    public SubscriptionLoadHandler(final RetainedMessageService service, final AttributeScope scope) {
        super(service);
        this.scope = scope;
    }
}
