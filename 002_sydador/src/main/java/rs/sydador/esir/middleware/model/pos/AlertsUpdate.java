package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import rs.sydador.esir.middleware.model.system.Alert;

/**
 * Active alert types split by severity. It is the data of an AlertsUpdate message on the
 * messaging WebSocket, both the one the LPFR pushes to the ESIR and the one the ESIR pushes to
 * its clients: {"informations":[],"warnings":[],"criticals":[]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertsUpdate {
    /**
     * These property names are the wire format shared by the LPFR and the clients, so renaming one
     * breaks both ends.
     */
    public Set<Alert.Type> informations;
    public Set<Alert.Type> warnings;
    public Set<Alert.Type> criticals;

    /**
     * The no-argument constructor allows JSON deserialization.
     */
    public AlertsUpdate() {
    }

    /**
     * Stores the given sets themselves, not copies, so later changes to them show up in this
     * message.
     */
    public AlertsUpdate(Set<Alert.Type> informations, Set<Alert.Type> warnings, Set<Alert.Type> criticals) {
        this.informations = informations;
        this.warnings = warnings;
        this.criticals = criticals;
    }
}
