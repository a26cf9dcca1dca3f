/*
 * Enumerates two warning kinds as plain constants with no data.
 */
package rs.sydador.lpfr.model.system;

public enum Warning {
    AuditRequired,

    Storage90PercentFull,
}
