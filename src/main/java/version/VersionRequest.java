package version;

/**
 * The version of the cluster configuration a handover of data is started with.
 */
public class VersionRequest {

    private final int version;

    public VersionRequest(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
