/*
 * Stores a replicate-all request as just its set of flows, written through a shared SetSerializer
 * and read back into the ImmutableSet class that SetType supplies; the typed helpers hold the
 * logic while the Serializer overrides only cast and forward.
 */
package app.serial.collections;

import annotations.NotNull;
import codec.SetSerializer;
import types.SetType;
import message.flow.IncomingMessageFlowReplicateAllRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

public class IdSetSerializer extends Serializer {
    /**
     * One static instance serves every IdSetSerializer, and the same instance handles both
     * directions, so the written and read set formats match.
     */
    private static final SetSerializer itemSerializer = new SetSerializer();

    public IdSetSerializer() {
    }

    public void writeIdSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull IncomingMessageFlowReplicateAllRequest request) {
        kryo.writeObject(output, request.getFlows(), itemSerializer);
    }

    @NotNull
    public IncomingMessageFlowReplicateAllRequest readIdSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<IncomingMessageFlowReplicateAllRequest> type) {
        // No null marker is written for the flows, because writeObject does not accept null, so
        // the request must carry a set and the reader always expects one to follow.
        ImmutableSet value = kryo.readObject(input, SetType.getSetClass(), itemSerializer);
        return new IncomingMessageFlowReplicateAllRequest(value);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return this.readIdSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        this.writeIdSet(kryo, output, (IncomingMessageFlowReplicateAllRequest) object);
    }
}
