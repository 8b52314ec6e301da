package controlcenter.auth;

import annotations.NotNull;

import security.AuthorizationContext;
import security.Roles;

/**
 * Decides what a logged-in user of the control center may see. Role based access control is off
 * ({@link settings.ControlCenterConfig}), so the default role, which every logged-in user holds,
 * grants every view and every client's data.
 */
public final class AccessChecker {

    private AccessChecker() {
    }

    /**
     * Whether the user holds the default role, i.e. has logged in.
     */
    public static boolean canAccess(final @NotNull AuthorizationContext context, final @NotNull String user) {
        return context.getRoles(user).contains(Roles.DEFAULT.getId());
    }

    public static boolean hasBackupAccess(final @NotNull AuthorizationContext context, final @NotNull String user) {
        return canAccess(context, user);
    }

    /**
     * The checks below concern what a view shows, not who looks: the default role grants them all.
     */
    public static boolean hasAccess(final @NotNull AuthorizationContext context, final @NotNull String viewName) {
        return true;
    }

    public static boolean canAccessClient(final @NotNull AuthorizationContext context, final @NotNull String clientId) {
        return true;
    }

    public static boolean canViewSubscriptions(final @NotNull AuthorizationContext context, final @NotNull String clientId) {
        return true;
    }

    public static boolean canViewSharedSubscriptions(final @NotNull AuthorizationContext context, final @NotNull String clientId) {
        return true;
    }

    public static boolean canViewSessionStatus(final @NotNull AuthorizationContext context, final @NotNull String clientId) {
        return true;
    }

    public static boolean canViewClientSession(final @NotNull AuthorizationContext context, final @NotNull String clientId) {
        return true;
    }
}
