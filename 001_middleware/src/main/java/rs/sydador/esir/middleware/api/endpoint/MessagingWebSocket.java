/*
 * Runs a Jetty WebSocket endpoint that answers JSON request messages from clients and pushes alert
 * summaries to every connected session. All instances built on the same Context share one session
 * list stored in the context under SESSIONS_KEY. The first instance creates that list and
 * registers a broadcast callback with the alert service. Connect and close handlers add and remove
 * sessions, the broadcast walks the same list, and every access is locked on the list itself.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.AlertsUpdate;
import rs.sydador.esir.middleware.model.pos.Message;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.service.AlertService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

@WebSocket
public class MessagingWebSocket {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);
    /**
     * Key under which the shared session list lives in the context's data map, so that separate
     * endpoint instances find the same list.
     */
    private static final String SESSIONS_KEY = "MessagingWebSocketSessions";

    private final Context context;
    private final AlertService alertService;
    private final List<Session> sessions;

    public MessagingWebSocket(Context context) {
        this.context = context;
        this.alertService = context.alertService;

        // Locking on the context makes the check and the creation one atomic step, so concurrent
        // constructions cannot create two lists or register the alert callback twice; later
        // instances only reuse the stored list.
        synchronized (context) {
            if (context.getData(SESSIONS_KEY) == null) {
                sessions = new LinkedList<Session>();
                context.addData(SESSIONS_KEY, sessions);

                // The callback is registered once, from the first instance; it uses that
                // instance's reference to the shared list, so it still reaches sessions opened
                // through later instances.
                context.alertService.registerCallback(this::sendAlertsToAllClients);
            }
            else {
                sessions = (List<Session>) context.getData(SESSIONS_KEY);
            }
        }
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        logger.debug("Websocket session opened from client {}", session.getRemoteAddress());

        synchronized (sessions) {
            sessions.add(session);
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int status, String reason) {
        logger.debug("Session closed from client {}, status {}, reason {}", session.getRemoteAddress(), status, reason);

        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String messageJson) {
        logger.debug("Received message '{}' from {}", messageJson, session.getRemoteAddress());

        Message message = null;

        try {
            // When parsing throws, an error reply is sent here and message stays null, so the
            // check below also sends an Invalid message reply.
            try {
                message = Utils.fromJson(messageJson, Message.class);
            } catch (Exception e) {
                sendMessage(session, new Message(Message.Type.Error, "Invalid message"));
            }

            if (message == null || message.type != Message.Type.Request) {
                sendMessage(session, new Message(Message.Type.Error, "Invalid message"));
            }
            else {
                // Commands are matched on the text of data ignoring case, so "ping" or "PING" both
                // get a Pong response.
                if (message.data.toString().equalsIgnoreCase("Ping")) {
                    sendMessage(session, new Message(Message.Type.Response, "Pong"));
                }
                else if (message.data.toString().equalsIgnoreCase("GetAlerts")) {
                    sendAlerts(session);
                }
                else {
                    sendMessage(session, new Message(Message.Type.Error, "Unknown message"));
                }
            }
        }
        catch (IOException e) {
            logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
        }
    }

    private void sendMessage(Session session, Message message) throws IOException {
        session.getRemote().sendString(Utils.toJson(message));
    }

    private void sendAlertsToAllClients() {
        // Holding the list lock for the whole loop keeps connects and closes from changing the
        // list during iteration; a failed send to one session is logged and the loop moves on to
        // the next.
        synchronized (sessions) {
            for (Session session : sessions) {
                try {
                    sendAlerts(session);
                } catch (IOException e) {
                    logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
                }
            }
        }
    }

    private void sendAlerts(Session session) throws IOException {
        // Three alert-service queries, one per severity, are packed into a single AlertsUpdate
        // message.
        Set<Alert.Type> informations = alertService.getAlerts(Alert.Severity.Information);
        Set<Alert.Type> warnings = alertService.getAlerts(Alert.Severity.Warning);
        Set<Alert.Type> criticals = alertService.getAlerts(Alert.Severity.Critical);
        Message message = new Message(Message.Type.AlertsUpdate, new AlertsUpdate(informations, warnings, criticals));
        sendMessage(session, message);
    }
}
