/*
 * Builds the control center's login screen and carries out the login. A click or Enter reads both
 * fields and rejects empty input. It then asks AuthenticationDispatcher when extension
 * authenticators exist, or otherwise checks the password hash against the local UserStore; a
 * CONTINUE answer from the extensions falls back to that local check. Success writes an audit
 * entry, stores a session id with a destroy listener and posts a LoginEvent; failure restores the
 * form, shows an error and pushes the change to the browser.
 */
package controlcenter.ui;

import annotations.NotNull;
import annotations.Nullable;

import audit.AuditLog;

import authentication.AuthenticationResult;

import directories.BackupDirectories;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Responsive;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import app.mqtt.packet.LogoComponent;

import controlcenter.auth.AuthenticationDispatcher;

import crypto.PasswordHasher;

import events.EventBus;
import events.LoginEvent;

import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.AuthorizationContext;
import security.ControlCenterAuthenticators;
import security.Roles;

import sessions.SessionRegistry;

import users.UserStore;

import errors.ErrorReporter;

public class LoginView extends VerticalLayout {

    private static final Logger logger = LoggerFactory.getLogger(LoginView.class);
    private final @NotNull EventBus sessionEventBus;
    private final @NotNull BackupDirectories versionProvider;
    private final @NotNull PasswordHasher passwordHasher;
    private final @NotNull UserStore userStore;
    private final @NotNull ControlCenterAuthenticators authenticationConfig;
    private final @NotNull AuthenticationDispatcher authenticator;
    private final @NotNull AuthorizationContext roleService;
    /**
     * These components are created in createFormLayout, so they stay null until buildLayout has
     * run.
     */
    private Button loginButton;
    private TextField usernameField;
    private PasswordField passwordField;
    private Label errorLabel;
    private VerticalLayout loginForm;
    private Label versionLabel;
    private ProgressBar progressBar;
    private Label waitLabel;
    private StyledVerticalLayout progressLayout;

    @Inject
    LoginView(
            final @NotNull EventBus sessionEventBus,
            final @NotNull BackupDirectories versionProvider,
            final @NotNull PasswordHasher passwordHasher,
            final @NotNull UserStore userStore,
            final @NotNull ControlCenterAuthenticators authenticationConfig,
            final @NotNull AuthenticationDispatcher authenticator,
            final @NotNull AuthorizationContext roleService) {

        this.sessionEventBus = sessionEventBus;
        this.versionProvider = versionProvider;
        this.passwordHasher = passwordHasher;
        this.userStore = userStore;
        this.authenticationConfig = authenticationConfig;
        this.authenticator = authenticator;
        this.roleService = roleService;
    }

    /**
     * Runs after injection and creates every form component, so login and the test accessors
     * depend on it having run.
     */
    @PostConstruct
    protected void buildLayout() {
        final Component form = createLoginForm();
        final Component version = createVersionLabel();

        addComponent(form);
        addComponent(version);
    }

    private Component createLoginForm() {
        loginForm = new StyledVerticalLayout();
        loginForm.setSpacing(true);
        Responsive.makeResponsive(loginForm);
        loginForm.addStyleName("hmq-login-form");

        final LogoComponent logo = new LogoComponent("hmq-login-logo");
        loginForm.addComponent(logo);

        final Component formLayout = createFormLayout();
        loginForm.addComponent(formLayout);

        return loginForm;
    }

    private Component createVersionLabel() {
        final String version = versionProvider.getVersion();
        versionLabel = new Label("Nimbus Control Center " + version);
        versionLabel.addStyleName("hmq-login-version");

        return versionLabel;
    }

    private Component createFormLayout() {
        final VerticalLayout formLayout = new StyledVerticalLayout();
        formLayout.setSpacing(true);
        formLayout.setMargin(false);

        usernameField = createUserField();
        passwordField = createPasswordField();

        // The button must exist before linksLayout adds and aligns it below.
        loginButton = createLoginButton();

        final HorizontalLayout linksLayout = new StyledHorizontalLayout();
        linksLayout.setStyleName("hmq-login-links");
        linksLayout.setSizeFull();

        final Link documentationLink = new Link();
        documentationLink.setResource(new ExternalResource("https://www.nimbus.example/docs/control-center/latest/"));
        documentationLink.setCaption("Documentation");
        documentationLink.setStyleName("hmq-login-docu-link");

        linksLayout.addComponents(documentationLink, loginButton);
        linksLayout.setComponentAlignment(loginButton, Alignment.BOTTOM_RIGHT);
        linksLayout.setComponentAlignment(documentationLink, Alignment.BOTTOM_LEFT);

        // Starts with empty text. onLoginFailure fills in the message and shows it, and loginAsync
        // hides it again for the next attempt.
        errorLabel = new Label("");
        errorLabel.setId("hmq-login-error");
        errorLabel.addStyleName("hmq-login-error");

        progressLayout = new StyledVerticalLayout();
        progressLayout.setStyleName("hmq-login-progress-layout");
        // Hidden until loginAsync swaps it in for the input fields and the button.
        progressLayout.setVisible(false);

        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        waitLabel = new Label("Please wait while logging in....");

        progressLayout.addComponents(waitLabel, progressBar);

        formLayout.addComponents(usernameField, passwordField, progressLayout, errorLabel, linksLayout);

        // Clicks, including the Enter shortcut set on the button, all go to login.
        loginButton.addClickListener(clickEvent -> login());

        return formLayout;
    }

    private Button createLoginButton() {
        final Button loginButton = new Button("Login");
        loginButton.addStyleName(ValoTheme.BUTTON_PRIMARY);
        loginButton.addStyleName("hmq-login-button");
        // Pressing Enter fires this button's click listener, so a login can be submitted from the
        // keyboard.
        loginButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        loginButton.focus();
        return loginButton;
    }

    private PasswordField createPasswordField() {
        final PasswordField passwordField = new PasswordField("Password");
        passwordField.setIcon(FontAwesome.LOCK);
        passwordField.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        passwordField.addStyleName("hmq-no-radius-input-field");

        return passwordField;
    }

    private TextField createUserField() {
        final TextField userField = new TextField("User");
        userField.setIcon(FontAwesome.USER);
        userField.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        userField.addStyleName("hmq-no-radius-input-field");

        return userField;
    }

    @SuppressWarnings("ConstantConditions")
    private void login() {
        final String username = usernameField.getValue();
        final String password = passwordField.getValue();
        final UI currentUI = UI.getCurrent();

        // Empty input fails at once without reaching any authenticator, and is still audited as a
        // failed attempt.
        if (username.isEmpty() || password.isEmpty()) {
            onLoginFailure(username, currentUI);
            return;
        }

        // With extension authenticators registered the extensions decide first; otherwise only the
        // local user store is consulted.
        if (authenticationConfig.hasAuthenticators()) {
            loginAsync(username, password, currentUI);
        } else {
            authenticateUser(username, password, currentUI);
        }
    }

    private void authenticateUser(
            final @NotNull String username,
            final @NotNull String password,
            final @NotNull UI currentUI) {

        // The store maps user names to password hashes. An unknown name yields null and is handled
        // as a failed login.
        final String knownPasswordHash = userStore.getUsers().get(username);
        final String validUsername = knownPasswordHash == null ? null : username;

        if (validUsername == null) {
            onLoginFailure(username, currentUI);
            logger.trace("User with name '{}' failed to login, because user does not exist.", username);

        } else {
            // The typed password is hashed together with the user name, and the hasher compares
            // the result with the stored hash.
            final String passwordHash = passwordHasher.hash(password, validUsername);
            if (passwordHasher.matches(passwordHash, knownPasswordHash)) {
                onLoginSuccess(validUsername, currentUI);
                // The store yields only a hash, so a user verified locally always gets the default
                // role.
                roleService.setRoles(username, Sets.newHashSet(Roles.DEFAULT.getId()));
                // Posted after the roles are set, so LoginEvent listeners find them already in
                // place.
                sessionEventBus.post(new LoginEvent(validUsername));
                logger.trace("User with name '{}' logged in successful.", username);
            } else {
                onLoginFailure(username, currentUI);
                logger.trace("User with name '{}' failed login because of password mismatch.", username);
            }
        }
    }

    private void loginAsync(
            final @NotNull String username,
            final @NotNull String password,
            final @NotNull UI currentUI) {

        // The inputs and button are hidden before the request starts, so a second login cannot be
        // submitted while this one runs. Only onLoginFailure shows them again.
        errorLabel.setVisible(false);
        usernameField.setVisible(false);
        passwordField.setVisible(false);
        progressLayout.setVisible(true);
        loginButton.setVisible(false);

        final ListenableFuture<AuthenticationResult.AuthenticationStatus> loginResultFuture =
                authenticator.authenticate(username, password);

        // The callback runs on whichever thread completes the dispatcher's future; if the future
        // is already done, it runs right here on the calling thread.
        Futures.addCallback(loginResultFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable AuthenticationResult.AuthenticationStatus authenticationStatus) {
                // A null status counts as a failed login.
                if (authenticationStatus == null) {
                    onLoginFailure(username, currentUI);
                    return;
                }
                // The session is locked for every answer: the callback may run on an authenticator
                // thread, and each branch changes the session's components.
                final VaadinSession session = currentUI.getSession();
                if (session != null) {
                    session.lock();
                }
                try {
                    switch (authenticationStatus) {
                        case SUCCESS:
                            onLoginSuccess(username, currentUI);
                            sessionEventBus.post(new LoginEvent(username));
                            logger.trace("User with name '{}' logged in successful.", username);
                            break;
                        case CONTINUE:
                            // CONTINUE means the extensions left the decision open, so the local
                            // user store decides. This call runs under the session lock, and
                            // Vaadin's session lock is reentrant, so onLoginFailure can take it
                            // again.
                            authenticateUser(username, password, currentUI);
                            break;
                        default:
                            onLoginFailure(username, currentUI);
                            break;
                    }
                } finally {
                    // Unlocking in finally releases the lock even when a branch throws.
                    if (session != null) {
                        session.unlock();
                    }
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                // onLoginFailure takes the session lock itself, so no locking is done here.
                onLoginFailure(username, currentUI);
                ErrorReporter.handleFailure(throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Stores a fresh random session id on the session and adds a destroy listener bound to this
     * session. The registration handle returned by addSessionDestroyListener is kept in
     * SessionRegistry under that id.
     */
    private void onLoginSuccess(final @NotNull String username, final @NotNull UI currentUI) {
        AuditLog.log(username, currentUI, "Logged in successful");
        final String sessionId = UUID.randomUUID().toString();
        // A null UI, or a UI without a session, skips the session bookkeeping and leaves only the
        // audit entry.
        final VaadinSession session = currentUI == null ? null : currentUI.getSession();
        if (session != null) {
            session.setAttribute("session-id", sessionId);

            // The service tells every destroy listener of every session: this one writes a "Session timed out"
            // audit entry for this user when this session is destroyed, and is then removed.
            SessionRegistry.register(sessionId, session.getService().addSessionDestroyListener(sessionDestroyEvent -> {
                if (sessionDestroyEvent.getSession() == session) {
                    SessionRegistry.unregister(sessionId);
                    AuditLog.log(username, currentUI, "Session timed out");
                }
            }));
        }
    }

    /**
     * Returns without touching the form or writing an audit entry when there is no UI or session.
     * Otherwise it restores the form under the session lock, whichever thread calls it.
     */
    private void onLoginFailure(
            final @Nullable String username, final @Nullable UI currentUI) {

        if (currentUI == null) {
            return;
        }

        final VaadinSession session = currentUI.getSession();
        if (session == null) {
            return;
        }

        session.lock();
        try {
            errorLabel.setValue("Invalid username and password combination");
            errorLabel.setVisible(true);
            usernameField.setVisible(true);
            passwordField.setVisible(true);
            progressLayout.setVisible(false);
            loginButton.setVisible(true);

            // A null user name is audited as an empty string.
            AuditLog.log(username != null ? username : "",
                    currentUI,
                    "Login attempt failed");
            // Push the changed components to the client
            currentUI.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Exposes the created components to tests; each is null until buildLayout has run.
     */
    @VisibleForTesting
    Button getLoginButton() {
        return loginButton;
    }

    @VisibleForTesting
    TextField getUsernameField() {
        return usernameField;
    }

    @VisibleForTesting
    PasswordField getPasswordField() {
        return passwordField;
    }
}
