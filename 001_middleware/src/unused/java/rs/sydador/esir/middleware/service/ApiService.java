/*
 * Runs the HTTP API on an embedded Jetty server. start builds a Jersey configuration from a shared
 * set of filter and endpoint classes and makes the Context injectable. It then mounts that
 * configuration beside a WebSocket messaging servlet at the host and port of the configured
 * webserver address. stop shuts the server down and clears the field so start can run again.
 */
package rs.sydador.esir.middleware.service;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.AuthenticationFilter;
import rs.sydador.esir.middleware.api.CorsFilter;
import rs.sydador.esir.middleware.api.ExceptionHandler;
import rs.sydador.esir.middleware.api.LoggingFilter;
import rs.sydador.esir.middleware.api.endpoint.Attention;
import rs.sydador.esir.middleware.api.endpoint.Debug;
import rs.sydador.esir.middleware.api.endpoint.Device;
import rs.sydador.esir.middleware.api.endpoint.Display;
import rs.sydador.esir.middleware.api.endpoint.EnvironmentParameters;
import rs.sydador.esir.middleware.api.endpoint.Financial;
import rs.sydador.esir.middleware.api.endpoint.Invoices;
import rs.sydador.esir.middleware.api.endpoint.MessagingServlet;
import rs.sydador.esir.middleware.api.endpoint.Pin;
import rs.sydador.esir.middleware.api.endpoint.Settings;
import rs.sydador.esir.middleware.api.endpoint.Status;
import rs.sydador.esir.middleware.system.Context;

public class ApiService {
    private static final Logger logger = LoggerFactory.getLogger(ApiService.class);

    private final Context context;
    private final ConfigService configService;

    private Server server;

    /**
     * Static and shared by every instance. Classes added with registerHandler take effect only at
     * the next start, because start hands the set to Jersey when it builds the configuration.
     */
    private static final Set<Class<?>> handlers = new HashSet<>();
    static {
        handlers.add(LoggingFilter.class);
        handlers.add(ExceptionHandler.class);

        handlers.add(CorsFilter.class);
        handlers.add(AuthenticationFilter.class);

        handlers.add(Attention.class);
        handlers.add(Debug.class);
        handlers.add(Device.class);
        handlers.add(Display.class);
        handlers.add(EnvironmentParameters.class);
        handlers.add(Financial.class);
        handlers.add(Invoices.class);
        handlers.add(Pin.class);
        handlers.add(Settings.class);
        handlers.add(Status.class);
    }

    public static void registerHandler(Class<?> handler) {
        handlers.add(handler);
    }

    public ApiService(Context context) {
        this.context = context;
        this.configService = context.configService;
    }

    public ApiService start() throws Exception {
        // A non-null server means start already ran without a matching stop, so a second call only
        // logs.
        if (server != null) {
            logger.error("Webserver already running");
            return this;
        }
        logger.info(String.format("Starting webserver at %s", configService.settings.webserverAddress));

        ResourceConfig config = new ResourceConfig();
        // Adds Jackson JSON support without its built-in exception mappers.
        config.register(JacksonFeature.withoutExceptionMappers());
        config.registerClasses(handlers);
        // Binds the shared Context so Jersey can inject it into the registered endpoint and filter
        // classes.
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(context).to(Context.class);
            }
        });

        URI uri = URI.create(configService.settings.webserverAddress);
        // Only the host and port of webserverAddress are used; any path in it is ignored, and the
        // root context below serves "/".
        server = new Server(new InetSocketAddress(uri.getHost(), uri.getPort()));

        ServletContextHandler servletContext = new ServletContextHandler(server, "/");
        ServletHolder jerseyServlet = new ServletHolder(new ServletContainer(config));
        servletContext.addServlet(jerseyServlet, "/*");

        ServletHolder websocketServlet = new ServletHolder(new MessagingServlet(context));
        servletContext.addServlet(websocketServlet, "/api/messaging");

        try {
            server.start();
        } catch (Exception e) {
            logger.error("Exception: {}", e.toString());
            // The failure is logged and then rethrown, so the caller of start sees it.
            throw e;
        }

        logger.info("Service started");
        return this;
    }

    public void stop() {
        try {
            // Any exception from stopping is logged rather than thrown, and the field is cleared
            // either way.
            server.stop();
        } catch (Exception e) {
            logger.error("Exception: {}", e.toString());
        }
        server = null;
        logger.info("Service stopped");
    }
}
