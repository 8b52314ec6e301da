/*
 * Holds the attribute store and the message-flow store and, once start() is called, registers a
 * synchronous, low-priority shutdown hook that closes both. Nothing here closes them if start() is
 * never called.
 */
package app.row;

import annotations.NotNull;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import flowcontrol.XodusMessageFlowStore;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import javax.inject.Inject;

/**
 * Opens the attribute and message-flow stores at start (injecting them runs their init) and
 * closes them when the node stops.
 */
@LazySingleton
public class StoreLifecycle {

    private final ExodusAttributeStore attributeStore;
    private final XodusMessageFlowStore messageFlowStore;
    private final ShutdownHookRegistry hooks;

    @Inject
    StoreLifecycle(final ExodusAttributeStore attributeStore,
                   final XodusMessageFlowStore messageFlowStore,
                   final ShutdownHookRegistry hooks) {
        this.attributeStore = attributeStore;
        this.messageFlowStore = messageFlowStore;
        this.hooks = hooks;
    }

    /**
     * Only registers the hook and returns; the stores are closed later, when the registry runs its
     * hooks.
     */
    public void start() {
        hooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "attribute and message flow stores";
            }

            @Override
            public @NotNull Priority priority() {
                return Priority.LOW;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                // The attribute store closes first; if its closeDB throws, this hook does not
                // reach the message-flow store.
                attributeStore.closeDB();
                messageFlowStore.closeDB();
            }
        });
    }
}
