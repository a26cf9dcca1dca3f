package rs.sydador.esir.middleware.api.endpoint;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import rs.sydador.esir.middleware.system.Context;

/**
 * Upgrades requests to /api/messaging to WebSocket connections, each served by its own
 * MessagingWebSocket (alerts to clients, Ping and GetAlerts requests from them).
 */
public class MessagingServlet extends WebSocketServlet {

    /**
     * Servlets are Serializable, and transient keeps the shared Context out of that.
     */
    private final transient Context context;

    public MessagingServlet(Context context) {
        this.context = context;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // A new socket object is created per connection, and all of them share one Context.
        factory.setCreator((request, response) -> new MessagingWebSocket(context));
    }
}
