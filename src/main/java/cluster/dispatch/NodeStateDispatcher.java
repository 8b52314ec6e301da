/*
 * Extends the JGroups message dispatcher so that a fixed listener, nodeStates, hears each view
 * change next to whatever listener is set on the dispatcher. nodeStates is reached only through
 * the wrapper that setMembershipListener installs.
 */
package cluster.dispatch;

import org.jgroups.Address;
import org.jgroups.MembershipListener;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;

/**
 * The cluster channel's dispatcher: besides the listener the channel sets, the node states hear
 * every view change (a node that left, a merge).
 */
public class NodeStateDispatcher extends MessageDispatcher {

    private final MembershipListener nodeStates;

    public NodeStateDispatcher(final MembershipListener nodeStates) {
        this.nodeStates = nodeStates;
    }

    @Override
    public <X extends MessageDispatcher> X setMembershipListener(final MembershipListener listener) {
        // The given listener is never installed directly; the wrapper takes its place, so a null
        // listener is allowed.
        return super.setMembershipListener(new MembershipListener() {
            @Override
            public void viewAccepted(final View view) {
                if (listener != null) {
                    listener.viewAccepted(view);
                }
                // Runs after the given listener, and on every view, even with no listener set.
                // Suspect, block and unblock go only to the given listener, never to nodeStates.
                nodeStates.viewAccepted(view);
            }

            @Override
            public void suspect(final Address suspected) {
                if (listener != null) {
                    listener.suspect(suspected);
                }
            }

            @Override
            public void block() {
                if (listener != null) {
                    listener.block();
                }
            }

            @Override
            public void unblock() {
                if (listener != null) {
                    listener.unblock();
                }
            }
        });
    }
}
