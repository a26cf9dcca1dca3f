/*
 * Names the three visual themes that can be chosen.
 */
package rs.sydador.esir.middleware.model.system;

public enum Theme {
    Sydador, Galeb, eFiskal
}
