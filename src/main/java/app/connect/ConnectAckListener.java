package app.connect;

import channel.AttributeKeys;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

public class ConnectAckListener implements ChannelFutureListener
{
    public void markConnected(ChannelFuture future)
    {
        // A failed or cancelled write leaves the connected attribute untouched.
        if (future.isSuccess())
        {
            future.channel()
                  .attr(AttributeKeys.connected)
                  .set(true);
        }
    }

    @Override
    public void operationComplete(Future future)
    {
        // Throws ClassCastException if this listener is attached to a future that is not a
        // ChannelFuture.
        markConnected((ChannelFuture)future);
    }
}
