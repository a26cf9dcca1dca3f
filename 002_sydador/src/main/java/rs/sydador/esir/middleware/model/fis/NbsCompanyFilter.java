/*
 * Company search criteria by name, city, tax id and registration id, with nullable from and to
 * bounds.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NbsCompanyFilter {

    public String name;
    public String city;
    public String taxId;
    public String registrationId;
    public Integer from;
    public Integer to;

}
