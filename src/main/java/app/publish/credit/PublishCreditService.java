package app.publish.credit;

import io.netty.channel.Channel;

import publish.PublishMessage;

import annotations.NotNull;

/**
 * The PublishCreditService is responsible for overload protection based on the consumption of the client's credits.
 */
public interface PublishCreditService {

    /**
     * Records the cost of a publish for its topic.
     * @param cost the subscriber count by which the recorded cost is scaled
     * @param publish message containing the topic to be processed.
     */
    void recordCost(final @NotNull PublishMessage publish, final int cost);

    /**
     * Removes the client from the tracked clients
     * @param channel channel representing the client to be removed.
     */
    void removeClient(final @NotNull Channel channel);

    /**
     * Consumes the credits of a client. This suspends reading new messages from the client once it has consumed all
     * of its credits.
     * @param channel channel representing the client which contains message credits to be managed.
     * @param publish publish message which contains the cost of consuming credits.
     */
    void consumeCredits(final @NotNull Channel channel, final @NotNull PublishMessage publish);

    /**
     * Estimates the credits that processing the given publish costs.
     * @param payload message containing the topic on which to fetch relevant topic costs.
     * @return the estimated credits.
     */
    int estimateCost(final @NotNull PublishMessage payload);
}
