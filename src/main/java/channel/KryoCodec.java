package channel;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import messaging.MessageStatus;
import org.objenesis.strategy.StdInstantiatorStrategy;
import serialization.SerializerRegistration;

/**
 * Writes and reads what goes over the cluster channel with Kryo: a request as its class and
 * fields, an answer as its status and result. Each thread keeps its own Kryo, since a Kryo is not
 * thread safe.
 */
public final class KryoCodec {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(KryoCodec::newKryo);

    private KryoCodec() {
    }

    /**
     * A Kryo with every project serializer registered ({@link SerializerRegistration}); a class
     * without one is written field by field and made without calling a constructor.
     */
    public static Kryo newKryo() {
        final Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return SerializerRegistration.register(kryo);
    }

    public static byte[] encode(final Object value) {
        final Output output = new Output(256, -1);
        KRYO.get().writeClassAndObject(output, value);
        return output.toBytes();
    }

    public static Object decode(final byte[] bytes, final int offset, final int length) {
        return KRYO.get().readClassAndObject(new Input(bytes, offset, length));
    }

    public static byte[] encodeReply(final MessageStatus status, final Object result) {
        final Output output = new Output(64, -1);
        output.writeVarInt(status.ordinal(), true);
        KRYO.get().writeClassAndObject(output, status == MessageStatus.OK ? result : null);
        return output.toBytes();
    }

    /**
     * Reads an answer written by {@link #encodeReply}.
     */
    public static Reply decodeReply(final byte[] bytes) {
        final Input input = new Input(bytes);
        final MessageStatus status = MessageStatus.values()[input.readVarInt(true)];
        return new Reply(status, KRYO.get().readClassAndObject(input));
    }

    public static final class Reply {
        public final MessageStatus status;
        public final Object result;

        Reply(final MessageStatus status, final Object result) {
            this.status = status;
            this.result = result;
        }
    }
}
