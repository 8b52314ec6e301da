/*
 * Sets the channel's connected attribute to true when a connect future completes successfully,
 * using the same attribute key other code can read.
 */
package app.connect;

import util.AttributeKeys;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public class ConnectAckListener implements ChannelFutureListener
{
    public void markConnected(ChannelFuture future)
    {
        // Failed or cancelled futures leave the attribute unchanged.
        if (future.isSuccess())
        {
            future.channel()
                  .attr(AttributeKeys.connected)
                  .set(true);
        }
    }

    @Override
    public void operationComplete(ChannelFuture future)
    {
        markConnected(future);
    }
}
