package settings;

/**
 * Control center settings the authentication reads. Role based access control has no setting, so
 * it is off and every authenticated user gets the default role.
 */
public class ControlCenterConfig {

    public boolean isRbacEnabled() {
        return false;
    }
}
