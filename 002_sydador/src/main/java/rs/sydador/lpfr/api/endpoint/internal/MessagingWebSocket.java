package rs.sydador.lpfr.api.endpoint.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * One client connection of the messaging WebSocket (/api/internal/messaging). A client sends
 * {"type":"Request","data":"GetAlerts"} (or "Ping") and gets the current alerts as an
 * AlertsUpdate message; MessagingServlet pushes the same message to every session whenever the
 * alerts change.
 */
@WebSocket
public class MessagingWebSocket {
    private static final Logger logger = LoggerFactory.getLogger(MessagingWebSocket.class);

    /**
     * Envelope of every message in both directions; the type tells how to read data.
     */
    public static class Message {
        public enum Type {
            Request,
            Response,
            AlertsUpdate,
            Error
        }

        /**
         * data is a string for Request, Response and Error, and an AlertsUpdate for AlertsUpdate.
         */
        public Type type;
        public Object data;

        public Message() {
        }

        public Message(Type type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Alert types currently raised, by severity.
     */
    public static class AlertsUpdate {
        /**
         * The field names are the JSON keys the clients read; renaming one changes the messages.
         */
        public Collection<Alert.Type> informations;
        public Collection<Alert.Type> warnings;
        public Collection<Alert.Type> criticals;

        public AlertsUpdate(Collection<Alert.Type> informations, Collection<Alert.Type> warnings, Collection<Alert.Type> criticals) {
            this.informations = informations;
            this.warnings = warnings;
            this.criticals = criticals;
        }
    }

    private final Context context;
    private final List<Session> sessions;

    /**
     * sessions is the list owned by MessagingServlet; every access here locks on it.
     */
    public MessagingWebSocket(Context context, List<Session> sessions) {
        this.context = context;
        this.sessions = sessions;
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
            // Unknown properties are ignored, so a message with extra fields is still accepted.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            message = objectMapper.readValue(messageJson, Message.class);
        } catch (Exception e) {
            logger.debug("Invalid message: {}", e.toString());
        }

        try {
            // data may be any JSON value and is compared through toString, ignoring case, so
            // "ping" and "PING" both answer "Pong".
            if (message == null || message.type != Message.Type.Request || message.data == null) {
                sendMessage(session, new Message(Message.Type.Error, "Invalid message"));
            } else if (message.data.toString().equalsIgnoreCase("Ping")) {
                sendMessage(session, new Message(Message.Type.Response, "Pong"));
            } else if (message.data.toString().equalsIgnoreCase("GetAlerts")) {
                sendAlerts(context, session);
            } else {
                sendMessage(session, new Message(Message.Type.Error, "Unknown message"));
            }
        } catch (IOException e) {
            logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
        }
    }

    /**
     * Sends the current alerts of all three severities to one session.
     */
    static void sendAlerts(Context context, Session session) throws IOException {
        // Each severity is read separately, and every send sends all three lists in full.
        AlertService alertService = context.alertService;
        AlertsUpdate alertsUpdate = new AlertsUpdate(
                alertService.getAlerts(Alert.Severity.Information),
                alertService.getAlerts(Alert.Severity.Warning),
                alertService.getAlerts(Alert.Severity.Critical));
        sendMessage(session, new Message(Message.Type.AlertsUpdate, alertsUpdate));
    }

    /**
     * Blocking sends on one session must not overlap, so they are serialized per session.
     */
    private static void sendMessage(Session session, Message message) throws IOException {
        synchronized (session) {
            session.getRemote().sendString(Utils.toJson(message));
        }
    }
}
