package cluster.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.allocation.PacketIdAllocator;
import app.allocation.error.AllocationException;

import delivery.ClientPublishResult;

import io.netty.channel.embedded.EmbeddedChannel;

import mqtt.Qos;

import org.junit.jupiter.api.Test;

import publish.PublishFactory;
import publish.PublishMessage;

/**
 * The completion of a publish to a client releases the packet id slot it held; a publish still in
 * progress keeps it.
 */
class PublishStatusCallbackTest {

    private final PublishMessage qos0 = new PublishFactory.PublishBuilder().messageId(1).clientId("sender").topic("t")
            .qos(Qos.AT_MOST_ONCE).payload(new byte[]{1}).build();

    private PublishStatusCallback callback(final PacketIdAllocator allocator, final int slot) {
        // NOT_CONNECTED and IN_PROGRESS of a QoS 0 message touch no queue
        return new PublishStatusCallback(null, false, "client", qos0, allocator, slot, new EmbeddedChannel(), "client", null);
    }

    @Test
    void completion_releases_the_slot_and_in_progress_keeps_it() throws Exception {
        final PacketIdAllocator allocator = new PacketIdAllocator();
        final int slot = allocator.allocate();
        final int other = allocator.allocate();

        callback(allocator, other).onSuccess(ClientPublishResult.IN_PROGRESS);
        assertThrows(AllocationException.class, () -> allocator.allocateAt(other));

        callback(allocator, slot).onSuccess(ClientPublishResult.NOT_CONNECTED);
        assertEquals(slot, allocator.allocateAt(slot));
    }
}
