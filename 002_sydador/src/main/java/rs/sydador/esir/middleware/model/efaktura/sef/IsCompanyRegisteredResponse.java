package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of POST /api/publicApi/Company/CheckIfCompanyRegisteredOnEfaktura.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class IsCompanyRegisteredResponse {

    // JsonProperty keeps the SEF property name. If the property is missing, the primitive stays
    // false, which reads as not registered.
    @JsonProperty("eFakturaRegisteredCompany")
    public boolean isRegistered;

}
