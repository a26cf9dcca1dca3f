/*
 * Describes an alert as a type plus a severity; the public no-argument constructor and fields let
 * it be built field by field, for example by a JSON mapper.
 */
package rs.sydador.esir.middleware.model.system;

public class Alert {
    public enum Type {
        StorageFull,
        LicenceExpired,
        LicenceAuthorizationFailed,
        BatteryEmpty,
        ApplicationUpdateAvailable,
        // Printer states (Printer.Event)
        OutOfPaper,
        PaperJam,
        PrinterCoverOpen,
        PrinterOverheat,
        PrinterLowPower,
        PrinterOther,
        // Raised by the LPFR and relayed through its messaging WebSocket
        AuditRequired,
        CertificateExpired,
        TooLongOffline
    }

    public enum Severity {
        Information,
        Warning,
        Critical
    }

    /**
     * The type says what happened, while the severity says how urgent it is.
     */
    public Alert.Type type;
    public Alert.Severity severity;

    public Alert() {
    }

    public Alert(Type type, Severity severity) {
        this.type = type;
        this.severity = severity;
    }
}
