package rs.sydador.lpfr.api.endpoint.internal;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.system.Context;

/**
 * Jetty WebSocket servlet of /api/internal/messaging. It keeps the open sessions and, while the
 * servlet is in service, pushes the alerts to all of them on every AlertService change.
 */
public class MessagingServlet extends WebSocketServlet implements AlertService.Callback {
    private static final Logger logger = LoggerFactory.getLogger(MessagingServlet.class);

    private final Context context;
    private final List<Session> sessions = new LinkedList<>();

    public MessagingServlet(Context context) {
        this.context = context;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Each connection gets its own MessagingWebSocket, but all of them share this one sessions
        // list, which is locked on itself.
        factory.setCreator((request, response) -> new MessagingWebSocket(context, sessions));
        // Registered here and unregistered in destroy, so pushes happen only while the servlet is
        // in service.
        context.alertService.registerCallback(this);
    }

    @Override
    public void destroy() {
        context.alertService.unregisterCallback(this);
        super.destroy();
    }

    @Override
    public void alertsChanged() {
        List<Session> openSessions;
        synchronized (sessions) {
            // Sending blocks, so it works on a copy taken under the lock, leaving connects and
            // closes free. A failed send to one session does not stop the others.
            openSessions = new LinkedList<>(sessions);
        }
        for (Session session : openSessions) {
            try {
                MessagingWebSocket.sendAlerts(context, session);
            } catch (IOException e) {
                logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
            }
        }
    }
}
