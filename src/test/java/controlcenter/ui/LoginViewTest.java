/*
 * Checks the control-center login view against a user "admin" whose password hash comes from the
 * settings. Each test builds a Guice injector with the config, an event bus whose subscriber
 * collects login events, and a UserStore that counts reads. It then opens a hand-made
 * VaadinSession and UI and makes that UI current. A successful login shows up as a LoginEvent plus
 * a "session-id" session attribute; a failed one shows up as a single UI push and no attribute.
 */
package controlcenter.ui;

import app.config.ConfigReader;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import crypto.PasswordHasher;

import events.EventBus;
import events.LoginEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import users.UserStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local login of the control center: the user and password hash come from the settings.
 */
class LoginViewTest {

    private final List<LoginEvent> logins = new ArrayList<>();
    /**
     * Counts getUsers calls, so a test can show the store was not consulted.
     */
    private final AtomicInteger storeReads = new AtomicInteger();
    /**
     * Counts push calls on the test UI, which sends nothing.
     */
    private final AtomicInteger pushes = new AtomicInteger();
    /**
     * Throwables reported to any opened session's error handler; the session-end test expects
     * none.
     */
    private final List<Throwable> errors = new ArrayList<>();
    private VaadinServletService service;
    private VaadinSession session;
    // UI.setCurrent holds the UI only weakly
    private UI ui;
    private LoginView view;

    @BeforeEach
    void setUp() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("control-center.default.user.name", "admin");
        // The stored value is the hash of "secret" computed with the user name as second argument,
        // so "secret" is the right password here.
        settings.setProperty("control-center.default.user.password", new PasswordHasher().hash("secret", "admin"));
        final ConfigReader config = new ConfigReader(settings);
        final EventBus eventBus = new EventBus();
        eventBus.register(new Object() {
            @Subscribe
            public void onLogin(final LoginEvent event) {
                logins.add(event);
            }
        });
        final Injector injector = Guice.createInjector(binder -> {
            // Maps LazySingleton to Guice's singleton scope so classes carrying that annotation
            // can be created by this injector.
            binder.bindScope(LazySingleton.class, Scopes.SINGLETON);
            binder.bind(ConfigReader.class).toInstance(config);
            binder.bind(EventBus.class).toInstance(eventBus);
            binder.bind(UserStore.class).toInstance(new UserStore(config) {
                @Override
                public Map<String, String> getUsers() {
                    storeReads.incrementAndGet();
                    return super.getUsers();
                }
            });
        });
        view = injector.getInstance(LoginView.class);
        // Builds the view's components before login() reads its fields and button.
        view.buildLayout();

        service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(LoginViewTest.class, new Properties()));
        open();
    }

    /**
     * A new session of the service and a UI of it, the current one; the UI leaves the session when it closes.
     */
    private void open() {
        // Each session gets its own lock, so holding one session's lock never blocks another's.
        final Lock lock = new ReentrantLock();
        final VaadinSession opened = new VaadinSession(service) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }
        };
        // The session stays locked while its error handler is set and the UI is created.
        opened.lock();
        opened.setErrorHandler(event -> errors.add(event.getThrowable()));
        ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }

            @Override
            public VaadinSession getSession() {
                // Once the session leaves the OPEN state, the UI reports no session.
                return opened.getState() == VaadinSession.State.OPEN ? opened : null;
            }

            @Override
            public void push() {
                pushes.incrementAndGet();
            }
        };
        opened.unlock();
        session = opened;
        // The newest UI becomes current; a second open() moves it to the second session.
        UI.setCurrent(ui);
    }

    @AfterEach
    void tearDown() {
        // Clears the current UI so it does not carry over to the next test on the same thread.
        UI.setCurrent(null);
    }

    private void login(final String user, final String password) {
        view.getUsernameField().setValue(user);
        view.getPasswordField().setValue(password);
        // Clicks while holding the session's lock and releases it even if the click throws.
        session.lock();
        try {
            view.getLoginButton().click();
        } finally {
            session.unlock();
        }
    }

    private Object sessionId() {
        session.lock();
        try {
            // Null unless a login succeeded in this session.
            return session.getAttribute("session-id");
        } finally {
            session.unlock();
        }
    }

    @Test
    void rightPasswordLogsIn() {
        login("admin", "secret");

        assertEquals(1, logins.size());
        assertEquals("admin", logins.get(0).getUsername());
        assertNotNull(sessionId());
    }

    @Test
    void wrongPasswordFails() {
        login("admin", "wrong");

        assertTrue(logins.isEmpty());
        assertNull(sessionId());
        // A failed login pushes exactly once.
        assertEquals(1, pushes.get());
    }

    @Test
    void emptyFieldFailsWithoutAskingTheUserStore() {
        login("admin", "");

        assertTrue(logins.isEmpty());
        assertNull(sessionId());
        assertEquals(1, pushes.get());
        // An empty password is rejected before the UserStore is read.
        assertEquals(0, storeReads.get());
    }

    @Test
    void sessionEndWritesTimedOutForThatSessionOnly() {
        final ListAppender<ILoggingEvent> audit = new ListAppender<>();
        audit.start();
        final Logger auditLog = (Logger) LoggerFactory.getLogger("control-center-audit");
        // Captures what goes to the audit logger during this test; the appender is detached in the
        // finally block.
        auditLog.addAppender(audit);
        try {
            login("admin", "secret");
            final VaadinSession first = session;
            open();
            login("admin", "secret");

            // Only the first session is destroyed while the second stays logged in, so exactly one
            // timeout line must be written and no error reported.
            service.fireSessionDestroy(first);
        } finally {
            auditLog.detachAppender(audit);
        }

        assertEquals(List.of(), errors);
        assertEquals(1, audit.list.stream().filter(entry -> entry.getFormattedMessage().endsWith("Session timed out")).count());
    }
}
