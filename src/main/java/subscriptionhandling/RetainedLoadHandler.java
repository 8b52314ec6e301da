package subscriptionhandling;

import app.kind.RetainedMessageService;

import common.AttributeScope;

import flowhandling.ServiceResultHandler;

/**
 * The answer to one batch of subscriptions handed to another node, see {@link ServiceResultHandler}.
 */
public class RetainedLoadHandler extends ServiceResultHandler {

    private final AttributeScope scope;

    public RetainedLoadHandler(final RetainedMessageService service, final AttributeScope scope) {
        super(service);
        this.scope = scope;
    }
}
