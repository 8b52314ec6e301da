/*
 * Holds one shared ConnackPacket per connect outcome as static constants, and maps a refusal
 * ReturnCode to its constant so callers reply with a prebuilt packet. A given code always yields
 * the same instance.
 */
package app.connect;

import packet.ConnackPacket;
import packet.ReturnCode;

/**
 * Predefined response for every possible outcome.
 */
public class ConnectResults
{
    /**
     * The two accepted variants differ only in the boolean passed to the constructor;
     * acceptedWithSession passes true.
     */
    public static final ConnackPacket accepted = new ConnackPacket(ReturnCode.ACCEPTED, false);

    public static final ConnackPacket acceptedWithSession = new ConnackPacket(ReturnCode.ACCEPTED, true);

    /**
     * Refusals use the single-argument constructor, which takes only the return code.
     */
    public static final ConnackPacket unacceptableProtocolVersion = new ConnackPacket(ReturnCode.REFUSED_UNACCEPTABLE_PROTOCOL_VERSION);

    public static final ConnackPacket identifierRejected = new ConnackPacket(ReturnCode.REFUSED_IDENTIFIER_REJECTED);

    public static final ConnackPacket serverUnavailable = new ConnackPacket(ReturnCode.REFUSED_SERVER_UNAVAILABLE);

    public static final ConnackPacket badUsernameOrPassword = new ConnackPacket(ReturnCode.REFUSED_BAD_USERNAME_OR_PASSWORD);

    public static final ConnackPacket notAuthorized = new ConnackPacket(ReturnCode.REFUSED_NOT_AUTHORIZED);

    // Only refusal codes are mapped here; ACCEPTED has two variants and is rejected.
    public static ConnackPacket fromCode(ReturnCode code)
    {
        ConnackPacket result;

        // Switching on a null code throws NullPointerException before any case is tested.
        switch (code)
        {
            case REFUSED_UNACCEPTABLE_PROTOCOL_VERSION:
                result = unacceptableProtocolVersion;
                break;

            case REFUSED_IDENTIFIER_REJECTED:
                result = identifierRejected;
                break;

            case REFUSED_SERVER_UNAVAILABLE:
                result = serverUnavailable;
                break;

            case REFUSED_BAD_USERNAME_OR_PASSWORD:
                result = badUsernameOrPassword;
                break;

            case REFUSED_NOT_AUTHORIZED:
                result = notAuthorized;
                break;

            // Reached by ACCEPTED and by any ReturnCode value without a case above.
            default:
               throw new IllegalArgumentException("Unknown return code");
        }

        return result;
    }
}
