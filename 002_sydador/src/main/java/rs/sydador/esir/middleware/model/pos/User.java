/*
 * Holds a user's id, name, pin, admin flag and access rights. The id can be null, but the
 * primitive isAdmin defaults to false.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    public Integer id;
    public String name;
    public String pin;
    public boolean isAdmin;
    public String accessRights;
}
