package util;

/**
 * The transport a client connected over; kept on the channel under {@link AttributeKeys#TRANSPORT_TYPE}.
 */
public enum TransportType {
    TCP,
    WEBSOCKET
}
