/*
 * Result states of a file request, each tied to a fixed integer code that fromCode maps back with
 * a linear scan.
 */
package transfer_status;

public enum ResponseState
{
    GOOD(1),
    NOT_ENOUGH_DISK_SPACE(2),
    CANT_READ(3),
    CANT_WRITE(4),
    NOT_FOUND(5),
    NO_RESPONSE(6);

    private final int code;

    ResponseState(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public static ResponseState fromCode(final int value)
    {
        for (final ResponseState state : ResponseState.values())
        {
            if (state.getCode() == value)
            {
                return state;
            }
        }
        // Unknown codes, such as 0, throw here instead of returning null.
        throw new IllegalArgumentException("No state found for the given value : " + value + ".");
    }
}
