/*
 * Pairs an alert type with a severity. The no-argument constructor leaves both fields null, while
 * the two-argument one sets them directly.
 */
package rs.sydador.lpfr.model.system;

public class Alert {
    public enum Severity {
        Information,
        Warning,
        Critical
    }

    public enum Type {
        AuditRequired,
        StorageFull,
        CertificateExpired,
        LicenceExpired,
        LicenceAuthorizationFailed,
        BatteryEmpty,
        ApplicationUpdateAvailable,
        TooLongOffline,
    }

    public Type type;

    public Severity severity;

    public Alert() {
    }

    public Alert(Type type, Severity severity) {
        this.type = type;
        this.severity = severity;
    }
}
