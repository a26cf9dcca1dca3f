/*
 * Search criteria for company accounts; every field is a reference type, so unset criteria and the
 * from and to bounds stay null instead of defaulting to zero.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NbsCompanyAccountFilter {

    public String registrationId;
    public String taxId;
    public String bankCode;
    public String accountNumber;
    public String controlNumber;
    public String name;
    public String city;
    public Integer from;
    public Integer to;

}
