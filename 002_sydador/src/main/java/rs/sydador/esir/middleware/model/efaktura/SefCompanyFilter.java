package rs.sydador.esir.middleware.model.efaktura;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Search of the SEF company register. Null fields add no condition; name matches a part of the
 * name. limit defaults to 100 rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SefCompanyFilter {

    public String taxId;
    public String registrationId;
    public String budgetId;
    public String name;
    /**
     * Boxed, so an absent limit stays null and the 100-row default applies.
     */
    public Integer limit;

}
