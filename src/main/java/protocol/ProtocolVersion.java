package protocol;

/**
 * The MQTT protocol version a client connected with.
 */
public enum ProtocolVersion {
    MQTTv3_1,
    MQTTv3_1_1,
    MQTTv5
}
