package app.trace.ui;

import app.mqtt.packet.PacketType;

import com.vaadin.data.HasValue;

import packets.Packet;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adds the packet class of a checked message type to the recording's types and removes it when the
 * box is cleared. Any change marks the view busy.
 */
public class MessageTypeListener implements HasValue.ValueChangeListener<Boolean> {
	private final PacketType packetType;
	private final List<Class<? extends Packet>> messageTypes;
	private final AtomicBoolean busy;

	public MessageTypeListener(final PacketType packetType, final List<Class<? extends Packet>> messageTypes,
			final AtomicBoolean busy) {
		this.packetType = packetType;
		this.messageTypes = messageTypes;
		this.busy = busy;
	}

	@Override
	public void valueChange(final HasValue.ValueChangeEvent<Boolean> event) {
		busy.set(true);
		final Class<? extends Packet> packetClass = packetType.getPacketClass();
		if (Boolean.TRUE.equals(event.getValue())) {
			if (!messageTypes.contains(packetClass)) {
				messageTypes.add(packetClass);
			}
		} else {
			messageTypes.remove(packetClass);
		}
	}
}
