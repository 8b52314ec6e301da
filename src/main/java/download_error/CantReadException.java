package download_error;

import transfer_status.ResponseState;

/**
 * Carries CANT_READ so that handlers can branch on getState.
 */
public class CantReadException extends StateException
{
    /**
     * thrown if the requested files could not be read
     */
    public CantReadException()
    {
        super(ResponseState.CANT_READ);
    }
}
