package cluster.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ext.ClientTakeoverRequest;

import channel.KryoCodec;

import com.google.common.util.concurrent.SettableFuture;

import connection.ConnectionRejector;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import messaging.MessageStatus;
import messaging.RequestResponse;

import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.junit.jupiter.api.Test;

import registry.ChannelRegistry;

import util.AttributeKeys;

/**
 * Drives ClientTakeoverRequestHandler against a real ChannelRegistry and Netty EmbeddedChannels,
 * collecting KryoCodec-decoded replies in a list. For a registered client, the handler closes the
 * channel, marks it taken over, sets the requested session expiry and removes it from the
 * registry. It holds back its OK reply until the channel's DISCONNECT_FUTURE completes. For an
 * unknown client it answers at once. An expiry of Long.MAX_VALUE leaves the channel's own interval
 * unchanged.
 */
class ClientTakeoverRequestHandlerTest {

    /**
     * JUnit creates a new instance per test, so this list and the registry start empty in each
     * test.
     */
    private final List<KryoCodec.Reply> replies = new ArrayList<>();
    private final RequestResponse response = new RequestResponse(new Response() {
        @Override
        public void send(final Object reply, final boolean isException) {
            replies.add(KryoCodec.decodeReply((byte[]) reply));
        }

        @Override
        public void send(final Message reply, final boolean isException) {
            send(reply.getBuffer(), isException);
        }
    });
    private final ChannelRegistry registry = new ChannelRegistry();
    private final ClientTakeoverRequestHandler handler = new ClientTakeoverRequestHandler(registry, new ConnectionRejector());

    @Test
    void takeover_closes_local_channel_and_answers_after_disconnect() {
        final EmbeddedChannel channel = new EmbeddedChannel();
        final SettableFuture<Void> disconnected = SettableFuture.create();
        // The reply is tied to this future; the test completes it itself further down to release
        // the reply.
        channel.attr(AttributeKeys.DISCONNECT_FUTURE).set(disconnected);
        registry.addChannel("client", channel);

        handler.handle(new ClientTakeoverRequest("client", 60L), response, "node2");

        assertFalse(channel.isOpen());
        assertTrue(channel.attr(AttributeKeys.TAKEN_OVER).get());
        assertEquals(60L, channel.attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).get());
        assertNull(registry.getChannel("client"));
        // There is no reply yet: the handler is still waiting on the disconnect future set above.
        assertTrue(replies.isEmpty());

        // The count is checked straight after completing the future, with no wait, so the OK is
        // sent on this thread as the future completes.
        disconnected.set(null);
        assertEquals(1, replies.size());
        assertEquals(MessageStatus.OK, replies.get(0).status);
    }

    @Test
    void takeover_of_unknown_client_answers_at_once_and_keeps_expiry_on_max() {
        // No channel is registered for "nobody", so there is nothing to wait for, and the OK
        // arrives during handle.
        handler.handle(new ClientTakeoverRequest("nobody", Long.MAX_VALUE), response, "node2");
        assertEquals(1, replies.size());
        assertEquals(MessageStatus.OK, replies.get(0).status);

        // This channel has no DISCONNECT_FUTURE attribute; the test checks only the expiry and the
        // close, not a second reply.
        final EmbeddedChannel channel = new EmbeddedChannel();
        channel.attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).set(5L);
        registry.addChannel("client", channel);
        handler.handle(new ClientTakeoverRequest("client", Long.MAX_VALUE), response, "node2");
        // Long.MAX_VALUE in the request keeps the channel's earlier 5 instead of overwriting it.
        assertEquals(5L, channel.attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).get());
        assertFalse(channel.isOpen());
    }
}
