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

import crypto.PasswordHasher;

import events.EventBus;
import events.LoginEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
    private final AtomicInteger storeReads = new AtomicInteger();
    private final AtomicInteger pushes = new AtomicInteger();
    private VaadinSession session;
    private LoginView view;

    @BeforeEach
    void setUp() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("control-center.default.user.name", "admin");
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
        view.buildLayout();

        final VaadinServletService service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(LoginViewTest.class, new Properties()));
        final Lock lock = new ReentrantLock();
        session = new VaadinSession(service) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }
        };
        session.lock();
        final UI ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }

            @Override
            public VaadinSession getSession() {
                return session;
            }

            @Override
            public void push() {
                pushes.incrementAndGet();
            }
        };
        session.unlock();
        UI.setCurrent(ui);
    }

    @AfterEach
    void tearDown() {
        UI.setCurrent(null);
    }

    private void login(final String user, final String password) {
        view.getUsernameField().setValue(user);
        view.getPasswordField().setValue(password);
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
        assertEquals(1, pushes.get());
    }

    @Test
    void emptyFieldFailsWithoutAskingTheUserStore() {
        login("admin", "");

        assertTrue(logins.isEmpty());
        assertNull(sessionId());
        assertEquals(1, pushes.get());
        assertEquals(0, storeReads.get());
    }
}
