/*
 * Implements the credit service with no effect: recording, removal and consumption do nothing, and
 * every publish is estimated at zero credits, so this service never suspends reading on a channel.
 */
package app.publish.credit;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import publish.PublishMessage;

import io.netty.channel.Channel;

import annotations.NotNull;

/**
 * The noop implementation of the PublishCreditService.
 */
@LazySingleton
public class NoopPublishCreditService implements PublishCreditService {

    @Override
    public void recordCost(final @NotNull PublishMessage publish, final int costSubscribers) {
        //no op
    }

    @Override
    public void removeClient(final Channel channel) {
        //no op
    }

    @Override
    public void consumeCredits(final Channel channel, final PublishMessage publish) {
        //no op
    }

    @Override
    public int estimateCost(final PublishMessage publish) {
        return 0;
    }
}
