package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A company of the SEF company register. The register spells the budget number property
 * "bugetCompanyNumber", which is accepted as well.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class SefCompany {

    public String vatRegistrationCode; // tax identification number (PIB)
    public String registrationCode; // company registration number (MB)
    // JsonAlias only affects reading: both spellings fill this field, while writing always uses
    // budgetCompanyNumber.
    @JsonAlias("bugetCompanyNumber")
    public String budgetCompanyNumber; // public funds user number (JBKJS)
    public String name;

}
