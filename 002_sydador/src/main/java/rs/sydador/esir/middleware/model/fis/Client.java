/*
 * Holds one customer record bound from JSON, with unknown properties ignored. The primitive cir
 * and status fields default to false and 0 when omitted, while the String fields stay null.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Client {

    public String uuid;
    public String clientName;
    public String clientNumber;
    public  String street;
    public String city;
    public String email;
    public String phone;
    public String identificationNumber;

    public boolean cir;

    public String externalId;

    public int status;

}
