package publish;

/**
 * A PUBLISH as an MQTT 5 client sent it. A trace recording that records {@link PublishMessage}s
 * records these too.
 */
public class PublishPacketV5 extends PublishMessage {

    PublishPacketV5(final PublishFactory.PublishBuilder builder) {
        super(builder);
    }
}
