package download_error;

import transfer_status.ResponseState;

public class NoDiskSpaceException extends StateException
{
    /**
     * The constructor is private, so callers throw this shared instance. Its stack trace records
     * where it was created, not where it was thrown.
     */
    public static final NoDiskSpaceException INSTANCE = new NoDiskSpaceException();

    /**
     * thrown if the requested files are bigger than the free disk space
     */
    private NoDiskSpaceException()
    {
        super(ResponseState.NOT_ENOUGH_DISK_SPACE);
    }
}
