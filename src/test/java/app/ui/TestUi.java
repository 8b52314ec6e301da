/*
 * Builds a Vaadin UI bound to a session that needs no servlet, so tests can attach components and
 * click them. The session hands out one private ReentrantLock and reports it as always held. It
 * numbers connector ids from a counter and reports a browser with an English locale. open gives
 * the page a proxy request from which it reads the given address as its location.
 */
package app.ui;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.UI;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A UI in a session without a servlet, for the control center screens in tests.
 */
public class TestUi extends UI {

    public TestUi() {
        final Lock lock = new ReentrantLock();
        final AtomicInteger ids = new AtomicInteger();
        final WebBrowser testBrowser = new WebBrowser() {
            @Override
            public Locale getLocale() {
                return Locale.ENGLISH;
            }
        };
        setSession(new VaadinSession(null) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public void unlock() {
                lock.unlock();
            }

            @Override
            public boolean hasLock() {
                // Reporting the lock as always held lets code that checks for the session lock run
                // on any test thread without taking the lock.
                return true;
            }

            @Override
            public String createConnectorId(final ClientConnector connector) {
                // Ids run 1, 2, 3, … in the order connectors ask, so each connector in this
                // session gets its own id.
                return String.valueOf(ids.incrementAndGet());
            }

            @Override
            public WebBrowser getBrowser() {
                return testBrowser;
            }
        });
    }

    /**
     * Shows the page at the given address, as a browser reports it on loading.
     */
    public void open(final String location) {
        // The proxy answers getParameter("v-loc") with the location and every other call with
        // null.
        getPage().init((VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VaadinRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "v-loc".equals(args[0]) ? location : null));
    }

    /**
     * Left empty: tests set the content themselves with setContent.
     */
    @Override
    protected void init(final VaadinRequest request) {
    }
}
