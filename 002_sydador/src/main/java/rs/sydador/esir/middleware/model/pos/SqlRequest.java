/*
 * Holds a single query string in its public field.
 */
package rs.sydador.esir.middleware.model.pos;

public class SqlRequest {
    public String query;
}
