/*
 * Bank account record for a company, bound from JSON. It keeps an account string next to separate
 * bankCode, accountNumber and controlNumber fields, plus company identity and location names and
 * codes. The status, blockade, type and legal user type fields are boxed Integer codes, and no
 * constants for them are defined here.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NbsCompanyAccount {

    public String account;
    public String bankCode;
    public String accountNumber;
    public String controlNumber;
    public String companyName;
    public String registrationId;
    public String taxId;
    public String address;
    public String city;
    public String municipalityCode;
    public String activityCode;
    public String municipalityName;
    public String activityName;
    public Integer statusId;
    public Integer blockadeStatusId;
    public Integer typeId;
    public Integer legalUserTypeId;

}
