/*
 * Serializes an AttributeValue as its enterprise flag, name and single quota value, followed by
 * the Extra from its SessionInfo, or a null marker. Reading picks the constructor by that marker:
 * without an Extra it builds the three-argument form, and with one it wraps the Extra in a new
 * SessionInfo whose second argument is null.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import clientsession.AttributeValue;
import clientsession.SessionInfo;

import extras.Extra;

public class ValueSerializer extends Serializer
{

    public void writeValue(final Kryo kryo, final Output output, final AttributeValue value)
    {
        output.writeBoolean(value.isEnterprise());
        output.writeString(value.getName());
        output.writeLong(value.getSingleQuotaValue());
        final SessionInfo sessionInfo = value.getSessionInfo();
        // The null marker is written when there is no SessionInfo or when it has no session; in
        // both cases readValue then builds a value without a SessionInfo.
        kryo.writeObjectOrNull(output, sessionInfo != null ? sessionInfo.getSession() : null, Extra.class);

    }

    public AttributeValue readValue(final Kryo kryo, final Input input, final Class<AttributeValue> aClass)
    {
        final boolean isEnterprise = input.readBoolean();
        final String name = input.readString();
        final long singleQuotaValue = input.readLong();
        // The class has to match the one given to writeObjectOrNull, because the stream stores no
        // class name for the Extra.
        final Extra extra = kryo.readObjectOrNull(input, Extra.class);
        if (extra == null)
        {
            return new AttributeValue(isEnterprise, name, singleQuotaValue);
        }
        else
        {
            // Only the Extra is restored; the SessionInfo's second argument is always null after a
            // read.
            return new AttributeValue(isEnterprise, name, singleQuotaValue, new SessionInfo(extra, null));
        }
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class type)
    {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object value)
    {
        writeValue(kryo, output, (AttributeValue) value);
    }
}
