/*
 * Describes one selectable display device: the handler class name that drives it, a display name,
 * the protocols it supports, and how it is connected.
 */
package rs.sydador.esir.middleware.display;

import java.util.List;

public class DisplayDevice {

    public String handler;
    public String name;
    public List<DisplayProtocol> protocols;
    public ConnectionType connectionType;

    public enum ConnectionType {
        Internal,
        Rs232,
    }

}
