/*
 * Hosts the control center's Vaadin servlet in an embedded Jetty server. start first obtains the
 * DashboardProvider and then builds the server from ConfigReader settings. Once the server runs,
 * start registers a shutdown hook that calls stop. start and stop are synchronized on the
 * instance, so they never interleave while they share the server field.
 */
package controlcenter.ui;

import annotations.NotNull;

import app.config.ConfigDefaults;
import app.config.ConfigReader;

import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import dashboard.DashboardProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The control center's web host: Jetty with one Vaadin servlet for {@link ControlCenterUI} at
 * {@code control-center.default.bind.address}:{@code control-center.default.port}.
 */
@LazySingleton
public class ControlCenterServer {

    private static final Logger log = LoggerFactory.getLogger(ControlCenterServer.class);

    private final @NotNull ConfigReader config;
    private final @NotNull Injector injector;
    private final @NotNull ShutdownHookRegistry shutdownHooks;
    private final @NotNull Provider<DashboardProvider> dashboard;
    /**
     * Null until startServer runs, and stop checks for that. It is assigned before server.start(),
     * so stop can still reach a server whose start failed.
     */
    private Server server;

    @Inject
    ControlCenterServer(
            final @NotNull ConfigReader config,
            final @NotNull Injector injector,
            final @NotNull ShutdownHookRegistry shutdownHooks,
            final @NotNull Provider<DashboardProvider> dashboard) {
        this.config = config;
        this.injector = injector;
        this.shutdownHooks = shutdownHooks;
        this.dashboard = dashboard;
    }

    public synchronized void start() {
        // The dashboard collects the nodes' figures from the start on, not from its first view.
        dashboard.get();
        try {
            startServer();
        } catch (final Exception e) {
            // Any failure in the setup, such as a port already in use, is rethrown as an unchecked
            // exception. In that case no shutdown hook is registered, because registration comes
            // after server.start().
            throw new IllegalStateException("The control center could not be started", e);
        }
    }

    private void startServer() throws Exception {
        final String address = config.getString(ConfigDefaults.CONTROL_CENTER_DEFAULT_BIND_ADDRESS);
        // With port 0 the system picks a free port. The final log line reports it through
        // connector.getLocalPort().
        final int port = config.getInt(ConfigDefaults.CONTROL_CENTER_DEFAULT_PORT);

        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost(address);
        connector.setPort(port);
        server.addConnector(connector);

        // The SESSIONS option gives the context an HTTP session handler, which the Vaadin sessions
        // need. The idle timeout given to it is in seconds.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.getSessionHandler().setMaxInactiveInterval(config.getInt(ConfigDefaults.CONTROL_CENTER_IDLE_SESSION_TIMEOUT));

        final ServletHolder holder = new ServletHolder("control-center", new ControlCenterServlet(injector));
        // Asynchronous support is needed for the long-polling push set below and for
        // ControlCenterUI's @Push.
        holder.setAsyncSupported(true);
        // Both values are read as strings and passed to Vaadin as servlet init parameters.
        holder.setInitParameter("productionMode", config.getString(ConfigDefaults.CONTROL_CENTER_PRODUCTION_MODE));
        holder.setInitParameter("closeIdleSessions", config.getString(ConfigDefaults.CONTROL_CENTER_CLOSE_IDLE_SESSIONS));
        // Push by long polling on the servlet's asynchronous requests (no Jetty continuation).
        holder.setInitParameter("org.atmosphere.cpr.asyncSupport", "org.atmosphere.container.Servlet30CometSupport");
        // Every path under the context goes to this single servlet.
        context.addServlet(holder, "/*");
        server.setHandler(context);

        server.start();
        shutdownHooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Control Center";
            }

            @Override
            public @NotNull Priority priority() {
                // The hook is synchronous and of low priority, and it just calls stop.
                return Priority.LOW;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                stop();
            }
        });
        log.info("Control center available at http://{}:{}/", address, connector.getLocalPort());
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (final Exception e) {
            // A failed stop is only logged, so the shutdown goes on.
            log.debug("Stopping the control center failed", e);
        }
    }
}
