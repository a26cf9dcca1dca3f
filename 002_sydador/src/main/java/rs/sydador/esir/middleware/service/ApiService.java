package rs.sydador.esir.middleware.service;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.AuthenticationFilter;
import rs.sydador.esir.middleware.api.CorsFilter;
import rs.sydador.esir.middleware.api.ExceptionHandler;
import rs.sydador.esir.middleware.api.LoggingFilter;
import rs.sydador.esir.middleware.api.endpoint.Articles;
import rs.sydador.esir.middleware.api.endpoint.ArticlesCategories;
import rs.sydador.esir.middleware.api.endpoint.ArticlesShortcuts;
import rs.sydador.esir.middleware.api.endpoint.Attention;
import rs.sydador.esir.middleware.api.endpoint.Bnv;
import rs.sydador.esir.middleware.api.endpoint.Certificate;
import rs.sydador.esir.middleware.api.endpoint.Clients;
import rs.sydador.esir.middleware.api.endpoint.Companies;
import rs.sydador.esir.middleware.api.endpoint.Debug;
import rs.sydador.esir.middleware.api.endpoint.Device;
import rs.sydador.esir.middleware.api.endpoint.Display;
import rs.sydador.esir.middleware.api.endpoint.EFaktura;
import rs.sydador.esir.middleware.api.endpoint.EftPos;
import rs.sydador.esir.middleware.api.endpoint.EnvironmentParameters;
import rs.sydador.esir.middleware.api.endpoint.Financial;
import rs.sydador.esir.middleware.api.endpoint.Invoices;
import rs.sydador.esir.middleware.api.endpoint.MessagingServlet;
import rs.sydador.esir.middleware.api.endpoint.Nbs;
import rs.sydador.esir.middleware.api.endpoint.Orders;
import rs.sydador.esir.middleware.api.endpoint.Pin;
import rs.sydador.esir.middleware.api.endpoint.Positions;
import rs.sydador.esir.middleware.api.endpoint.Scale;
import rs.sydador.esir.middleware.api.endpoint.Settings;
import rs.sydador.esir.middleware.api.endpoint.Static;
import rs.sydador.esir.middleware.api.endpoint.Status;
import rs.sydador.esir.middleware.api.endpoint.Users;
import rs.sydador.esir.middleware.system.Context;

public class ApiService {

    private static final Logger logger = LoggerFactory.getLogger(ApiService.class);

    private final Context context;
    private final ConfigService configService;

    private Server server;

    /**
     * Shared by every instance and read only when start builds its configuration, so a class added
     * after start takes effect only on the next start. Being a set, it holds a class registered
     * twice only once.
     */
    private static final Set<Class<?>> handlers = new HashSet<>();

    static {
        handlers.add(LoggingFilter.class);
        handlers.add(ExceptionHandler.class);
        handlers.add(CorsFilter.class);
        handlers.add(AuthenticationFilter.class);
        handlers.add(MultiPartFeature.class); // File upload support

        handlers.add(Articles.class);
        handlers.add(ArticlesCategories.class);
        handlers.add(ArticlesShortcuts.class);
        handlers.add(Attention.class);
        handlers.add(Bnv.class);
        handlers.add(Certificate.class);
        handlers.add(Clients.class);
        handlers.add(Companies.class);
        handlers.add(Debug.class);
        handlers.add(Device.class);
        handlers.add(Display.class);
        handlers.add(EFaktura.class);
        handlers.add(EftPos.class);
        handlers.add(EnvironmentParameters.class);
        handlers.add(Financial.class);
        handlers.add(Invoices.class);
        handlers.add(Nbs.class);
        handlers.add(Orders.class);
        handlers.add(Pin.class);
        handlers.add(Positions.class);
        handlers.add(Scale.class);
        handlers.add(Settings.class);
        handlers.add(Static.class);
        handlers.add(Status.class);
        handlers.add(Users.class);
    }

    /**
     * Must be called before start for the class to be served.
     */
    public static void registerHandler(Class<?> handler) {
        handlers.add(handler);
    }

    public ApiService(Context context) {
        this.context = context;
        this.configService = context.configService;
    }

    public ApiService start() throws Exception {
        // The server field is set before server.start runs, so after a failed start this check
        // also returns early until stop is called.
        if (server != null) {
            logger.error("Webserver already running");
            return this;
        }

        logger.info(String.format("Starting webserver at %s", configService.settings.webserverAddress));

        ResourceConfig config = new ResourceConfig();
        // Registers Jackson JSON support without Jackson's own exception mappers.
        config.register(JacksonFeature.withoutExceptionMappers());

        config.registerClasses(handlers);

        // Binds this service's Context instance so components that Jersey creates can have it
        // injected by type.
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(context).to(Context.class);
            }
        });

        URI uri = URI.create(configService.settings.webserverAddress);
        server = new Server(new InetSocketAddress(uri.getHost(), uri.getPort()));
        ServletContextHandler servletContext = new ServletContextHandler(server, "/");
        ServletHolder jerseyServlet = new ServletHolder(new ServletContainer(config));
        servletContext.addServlet(jerseyServlet, "/*");
        ServletHolder websocketServlet = new ServletHolder(new MessagingServlet(context));
        servletContext.addServlet(websocketServlet, "/api/messaging");

        // Stops Jetty from sending its version in the Server response header, on every HTTP
        // connection factory of every connector.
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
            // Rethrown after logging so the caller sees the startup failure.
            throw e;
        }

        logger.info("Service started");

        return this;
    }

    /**
     * If called before start, server is null and the NullPointerException is caught and logged
     * like any stop failure. The field is cleared either way.
     */
    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        server = null;

        logger.info("Service stopped");
    }
}
