package extensiontasks;

/**
 * The node-wide context every control center authentication result is created in.
 */
public class AuthenticationContext {
}
