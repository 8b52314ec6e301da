package channel;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import messaging.MessageStatus;
import org.objenesis.strategy.StdInstantiatorStrategy;
import serialization.SerializerRegistration;

import java.security.CodeSource;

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
     * without one is written field by field and made without calling a constructor. Only the
     * classes {@link ChannelClassResolver} allows are read.
     */
    public static Kryo newKryo() {
        final Kryo kryo = new Kryo(new ChannelClassResolver(), new MapReferenceResolver());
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

    /**
     * Reads a class named on the channel only when a cluster message can be made of it: the node's
     * own classes, the JDK's java.lang, java.util, java.time and java.math classes and Guava's; any
     * other name is refused before an instance of the class is made.
     */
    private static final class ChannelClassResolver extends DefaultClassResolver {

        private static final CodeSource OWN = KryoCodec.class.getProtectionDomain().getCodeSource();

        @Override
        protected Registration readName(final Input input) {
            final Registration registration = super.readName(input);
            if (registration != null && !allowed(registration.getType())) {
                throw new KryoException("Class not allowed on the cluster channel: " + registration.getType().getName());
            }
            return registration;
        }

        private static boolean allowed(final Class<?> type) {
            Class<?> base = type;
            while (base.isArray()) {
                base = base.getComponentType();
            }
            final String name = base.getName();
            return base.isPrimitive() || OWN.equals(base.getProtectionDomain().getCodeSource())
                    || name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("java.time.")
                    || name.startsWith("java.math.") || name.startsWith("com.google.common.");
        }
    }
}
