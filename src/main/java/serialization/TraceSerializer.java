/*
 * Kryo serializer for trace recordings. write emits the client config's name, its start and end
 * times as epoch milliseconds, and the aborted and stopped flags. It then writes the client ids
 * and topics as class-tagged objects, and finally a count followed by one packet-type code per
 * message type. read consumes the same fields in the same order and rebuilds the config and
 * recording through the injected factory; the two must stay in step, since the stream carries no
 * field names.
 */
package serialization;

import app.mqtt.packet.PacketType;
import app.tracing.recording.TraceRecording;
import app.tracing.recording.TraceRecordingFactory;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDateTime;

import javax.inject.Inject;

import traceconfig.ClientConfig;

import util.UiUtils;

public class TraceSerializer extends Serializer {
    private final TraceRecordingFactory factory;

    @Inject
    public TraceSerializer(final TraceRecordingFactory factory) {
        this.factory = factory;
    }

    /**
     * Serialize a {@link TraceRecording} to the given output.
     * @param kryo an instance of Kryo
     * @param output output instance to write it to
     * @param trace trace recording instance to be serialized
     */
    public void writeTrace(final Kryo kryo, final Output output, final TraceRecording trace) {
        output.writeString(trace.getClientConfig().getName());
        output.writeLong(UiUtils.toEpochMillis(trace.getClientConfig().getStartTime()));
        output.writeLong(UiUtils.toEpochMillis(trace.getClientConfig().getEndTime()));
        output.writeBoolean(trace.isAborted());
        output.writeBoolean(trace.isStopped());
        // Written with their class so the reader can restore them without knowing the concrete
        // type; readTrace casts both back to ImmutableSet.
        kryo.writeClassAndObject(output, trace.getClientConfig().getClientIds());
        kryo.writeClassAndObject(output, trace.getClientConfig().getTopics());
        final ImmutableSet messageTypes = trace.getClientConfig().getMessageTypes();
        // The count prefix tells readTrace how many codes follow.
        output.writeInt(messageTypes.size());
        for (final Object messageType : messageTypes) {
            final PacketType type = PacketType.fromPacketClass((Class) messageType);
            // A message type class with no packet type aborts with IllegalArgumentException after
            // the earlier fields have already been written.
            if (type == null) {
                throw new IllegalArgumentException("Unknown trace message type");
            }
            output.writeInt(type.getCode());
        }
    }

    public TraceRecording readTrace(final Kryo kryo, final Input input, final Class<TraceRecording> traceRecordingClass) {
        final String name = input.readString();
        final LocalDateTime startTime = UiUtils.fromEpochMillis(input.readLong());
        final LocalDateTime endTime = UiUtils.fromEpochMillis(input.readLong());
        final boolean aborted = input.readBoolean();
        final boolean stopped = input.readBoolean();
        // Read in write order, so incl receives the client ids and excl the topics, and the
        // builder below assigns them that way.
        final ImmutableSet incl = (ImmutableSet) kryo.readClassAndObject(input);
        final ImmutableSet excl = (ImmutableSet) kryo.readClassAndObject(input);
        final ImmutableSet.Builder messageTypesBuilder = ImmutableSet.builder();
        final int size = input.readInt();
        for (int i = 0; i < size; i++) {
            final PacketType messageType = PacketType.fromCode(input.readInt());
            // An unknown code aborts the read with IllegalArgumentException.
            if (messageType == null) {
                throw new IllegalArgumentException("Unknown trace message id");
            }
            messageTypesBuilder.add(messageType.getPacketClass());
        }
        final ClientConfig clientConfig = new ClientConfig.Builder()
                .name(name)
                .startTime(startTime)
                .endTime(endTime)
                .topics(excl)
                .clientIds(incl)
                .messageTypes(messageTypesBuilder.build())
                .build();
        // The factory receives the rebuilt config together with the aborted and stopped flags read
        // from the stream.
        return factory.createRecording(clientConfig, aborted, stopped);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class aClass) {
        // Kryo passes a raw Class, which is narrowed here with an unchecked cast.
        return readTrace(kryo, input, (Class<TraceRecording>) aClass);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        writeTrace(kryo, output, (TraceRecording) o);
    }
}
