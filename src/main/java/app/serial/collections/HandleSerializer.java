/*
 * Converts a flow put request to and from a Kryo stream by storing only its TopicSubscription, so
 * the wire form is exactly that subscription's own encoding; read and write cast and forward to
 * the typed helpers, which must stay mirror images of each other.
 */
package app.serial.collections;

import annotations.NotNull;
import flowcontrol.TopicSubscription;
import message.flow.IncomingMessageFlowPutRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class HandleSerializer extends Serializer {
    public HandleSerializer() {
    }

    public void writeHandle(@NotNull Kryo kryo, @NotNull Output output, @NotNull IncomingMessageFlowPutRequest request) {
        kryo.writeObject(output, request.getFlow());
    }

    @NotNull
    public IncomingMessageFlowPutRequest readHandle(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<IncomingMessageFlowPutRequest> type) {
        // The subscription is decoded with whatever serializer the Kryo instance has registered
        // for TopicSubscription, and a new request is built around it; no other request state is
        // written, so none comes back.
        TopicSubscription flow = kryo.readObject(input, TopicSubscription.class);
        return new IncomingMessageFlowPutRequest(flow);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return this.readHandle(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        this.writeHandle(kryo, output, (IncomingMessageFlowPutRequest) object);
    }
}
