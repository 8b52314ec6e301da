/*
 * Checked exception carrying the ResponseState that explains a failure; subclasses fix which state
 * they report.
 */
package download_error;

import transfer_status.ResponseState;

public class StateException extends Exception
{
    private final ResponseState state;

    public StateException(ResponseState state)
    {
        this.state = state;
    }

    public ResponseState getState()
    {
        return this.state;
    }

}
