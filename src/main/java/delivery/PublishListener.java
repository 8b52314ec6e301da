package delivery;

/**
 * Told when a publish with the given unique id has finished, whatever its outcome.
 */
public interface PublishListener {

    void onPublishFinished(String uniqueId);

    /**
     * Told when the client of a publish is not connected.
     */
    interface NotConnectedCallback {

        void onNotConnected();
    }
}
