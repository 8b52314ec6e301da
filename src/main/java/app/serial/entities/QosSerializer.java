/*
 * Writes a Qos as its int value and reads it back through Qos.fromValue, so the wire form is a
 * single int; the generic read and write cast and forward to the typed helpers.
 */
package app.serial.entities;

import mqtt.Qos;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class QosSerializer extends Serializer {
    public QosSerializer() {
    }

    public void writeQos(Kryo kryo, Output output, Qos qos) {
        output.writeInt(qos.getValue());
    }

    public Qos readQos(Kryo kryo, Input input, Class<Qos> type) {
        return Qos.fromValue(input.readInt());
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readQos(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeQos(kryo, output, (Qos) object);
    }
}
