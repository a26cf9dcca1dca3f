package rs.sydador.lpfr.service;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.AuthenticationFilter;
import rs.sydador.lpfr.api.endpoint.Attention;
import rs.sydador.lpfr.api.endpoint.EnvironmentParameters;
import rs.sydador.lpfr.api.endpoint.Invoices;
import rs.sydador.lpfr.api.endpoint.Pin;
import rs.sydador.lpfr.api.endpoint.Status;
import rs.sydador.lpfr.api.endpoint.internal.MessagingServlet;
import rs.sydador.lpfr.system.Context;

/**
 * The web server: Jersey on Jetty at settings.webserverAddress, serving the ESDC API
 * (/api/v3/...), the internal API (/api/internal/...) and the messaging web socket.
 */
public class ApiService {
    private static final Logger logger = LoggerFactory.getLogger(ApiService.class);

    /**
     * A static registry shared by all instances; the internal endpoint classes add themselves from
     * their static blocks (LpfrServer loads them before the first start). Handlers added later
     * take effect on the next start.
     */
    private static final Set<Class<?>> handlers = new LinkedHashSet<>();

    static {
        handlers.add(AuthenticationFilter.class);

        handlers.add(Attention.class);
        handlers.add(EnvironmentParameters.class);
        handlers.add(Invoices.class);
        handlers.add(Pin.class);
        handlers.add(Status.class);
    }

    /**
     * Locks the class, the same lock start() holds while copying the registry.
     */
    public static synchronized void registerHandler(Class<?> handler) {
        logger.debug("Registered API handler {}", handler.getName());
        handlers.add(handler);
    }

    private final Context context;
    private final ConfigService configService;

    private Server server;

    public ApiService(Context context) {
        this.context = context;
        this.configService = context.configService;
    }

    public ApiService start() throws Exception {
        // A second start while a server is held does nothing; stop() must come first.
        if (server != null) {
            logger.error("Webserver already running");
            return this;
        }

        logger.info("Starting webserver at {}", configService.settings.webserverAddress);

        ResourceConfig config = new ResourceConfig();
        config.register(JacksonFeature.class);
        synchronized (ApiService.class) {
            // The copy is taken under the lock, so a handler registered during start-up either
            // makes it into this server or waits for the next start.
            config.registerClasses(new LinkedHashSet<>(handlers));
        }
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                // Makes the shared Context injectable into endpoints and filters.
                bind(context).to(Context.class);
            }
        });

        // Binds to the host and port of webserverAddress; a path in that address is ignored.
        URI uri = URI.create(configService.settings.webserverAddress);
        String host = uri.getHost() != null ? uri.getHost() : "0.0.0.0";
        int port = uri.getPort() != -1 ? uri.getPort() : 80;
        // A local server; the field is set only after a successful start, so isRunning() stays
        // false and start() can be tried again after a failure.
        Server server = new Server(new InetSocketAddress(host, port));

        ServletContextHandler servletContext = new ServletContextHandler(null, "/");
        servletContext.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
        // The more specific mapping wins, so the web socket path does not reach Jersey.
        servletContext.addServlet(new ServletHolder(new MessagingServlet(context)), "/api/internal/messaging");

        // Requests in flight when the server stops (e.g. the settings change that restarts the
        // LPFR) still get their answers
        StatisticsHandler statisticsHandler = new StatisticsHandler();
        statisticsHandler.setHandler(servletContext);
        server.setHandler(statisticsHandler);
        // stop() waits up to 5 s for those requests before closing connections.
        server.setStopTimeout(5000);

        // No Server version header
        for (Connector connector : server.getConnectors()) {
            for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
                if (connectionFactory instanceof HttpConnectionFactory) {
                    ((HttpConnectionFactory) connectionFactory).getHttpConfiguration().setSendServerVersion(false);
                }
            }
        }

        try {
            server.start();
        } catch (Exception e) {
            logger.error("Exception", e);
            try {
                // Releases whatever the failed start already opened, such as the listening port,
                // before the error goes to the caller.
                server.stop();
            } catch (Exception ignored) {
            }
            throw e;
        }
        this.server = server;

        logger.info("Service started");
        return this;
    }

    public void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                logger.error("Exception", e);
            }
            // Cleared even when stopping failed, so the next start builds a fresh server.
            server = null;
        }
        logger.info("Service stopped");
    }

    /**
     * True while the web server is started and has not failed.
     */
    public boolean isRunning() {
        // The field is read once, so a concurrent stop() clearing it between the null check and
        // the call cannot cause a NullPointerException.
        Server server = this.server;
        return server != null && server.isRunning();
    }
}
