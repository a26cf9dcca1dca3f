/*
 * Enumerates three theme choices as plain constants with no data.
 */
package rs.sydador.lpfr.model.system;

public enum Theme {
    Sydador,
    Galeb,
    eFiskal,
}
