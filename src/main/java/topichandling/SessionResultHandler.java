package topichandling;

import app.kind.RetainedMessageService;

import common.AttributeScope;

import flowhandling.ServiceResultHandler;

/**
 * The answer to one batch of topic segments handed to another node, see {@link ServiceResultHandler}.
 */
public class SessionResultHandler extends ServiceResultHandler {

    private final AttributeScope scope;

    public SessionResultHandler(final RetainedMessageService service, final AttributeScope scope) {
        super(service);
        this.scope = scope;
    }
}
